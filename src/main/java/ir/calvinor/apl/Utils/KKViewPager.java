/*
 * applyTransformer installs one PageTransformer that reads both flags on each call. It runs again
 * whenever a flag changes and removes the transformer when both flags are off. position is a
 * page's offset from the current page in page widths, so each effect grows until one page away and
 * then holds.
 */
package ir.calvinor.apl.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that can shrink (animation) and fade (fade) the pages beside the current one while
 * they scroll. Both effects are on until turned off.
 */
public class KKViewPager extends ViewPager {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    private boolean animationEnabled = true;
    private boolean fadeEnabled = true;

    public KKViewPager(Context context) {
        super(context);
        applyTransformer();
    }

    public KKViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTransformer();
    }

    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
        applyTransformer();
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
        applyTransformer();
    }

    private void applyTransformer() {
        if (!animationEnabled && !fadeEnabled) {
            setPageTransformer(false, null);
            return;
        }
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float distance = Math.min(1f, Math.abs(position));
                // At offset 0.5 the scale is 1 - 0.15 * 0.5 = 0.925; at 1 or beyond it is 0.85.
                float scale = animationEnabled ? 1f - (1f - MIN_SCALE) * distance : 1f;
                page.setScaleX(scale);
                page.setScaleY(scale);
                // Alpha is 0.75 at offset 0.5 and 0.5 from one page away.
                page.setAlpha(fadeEnabled ? 1f - (1f - MIN_ALPHA) * distance : 1f);
            }
        });
    }
}
