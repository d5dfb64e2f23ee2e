/*
 * Both touch hooks read swipeEnabled on every event. While it is false they return false without
 * calling ViewPager's code, so the pager neither takes touches from its children nor drags on
 * touches sent to it.
 */
package ir.calvinor.apl.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages can be told not to follow the finger; they then change only through
 * setCurrentItem.
 */
public class ViewPagerNoSwipe extends ViewPager {
    private boolean swipeEnabled = true;

    public ViewPagerNoSwipe(Context context) {
        super(context);
    }

    public ViewPagerNoSwipe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Not consuming the event lets it go back up to the parent.
        return swipeEnabled && super.onTouchEvent(ev);
    }
}
