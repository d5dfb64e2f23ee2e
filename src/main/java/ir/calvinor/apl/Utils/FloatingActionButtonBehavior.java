/*
 * Slides a floating action button down out of view while a NestedScrollView scrolls down, and back
 * up while it scrolls up, moving it by the same distance as the scroll. Each dependency-change
 * callback compares the scroll position with the one stored on the previous call. It adds that
 * difference to an offset kept between zero and the button's height plus bottom margin. Its fields
 * carry this state from one call to the next.
 */
package ir.calvinor.apl.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FloatingActionButtonBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {
    private int scrollY;
    private int oldScrollY;
    private float currentFABY;
    int buttonHeight;
    public FloatingActionButtonBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return (dependency instanceof NestedScrollView);
    }
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        NestedScrollView nestedScrollView = (NestedScrollView) dependency;
        //Get scroll position
        scrollY = nestedScrollView.getScrollY();
        //Get FAB height + Margin
        if(buttonHeight==0){
            // Measured only once, after a non-zero result. If the button is not yet measured, the
            // value stays 0 and is read again on the next call.
            buttonHeight = child.getMeasuredHeight() + ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin;
        }
        // Example: offset 60, height 72, scroll from 100 to 130 gives 60 + 30 = 90, which is
        // clamped to 72.
        if(scrollY>oldScrollY){
            //going down
            if(currentFABY + (scrollY-oldScrollY) <= buttonHeight){
                currentFABY+=(scrollY-oldScrollY);
            }else{
                currentFABY = buttonHeight;
            }
        }else{
            //Scrolling up
            if(currentFABY - (oldScrollY-scrollY) >= 0){
                currentFABY-=(oldScrollY-scrollY);
            }else{
                currentFABY = 0;
            }
        }
        //Slide the FAB by the accumulated offset
        child.setTranslationY(currentFABY);
        // Saved after moving the button so the next call measures only the new scroll.
        oldScrollY = nestedScrollView.getScrollY();
        return false;
    }
}
