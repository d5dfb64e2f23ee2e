// Stand-in for RtlViewPager (com.duolingo.open.rtlviewpager), which no registry serves here: a
// plain androidx ViewPager under that name, so layouts and the app's findViewById find it. It
// does not reverse the page order in right-to-left layouts (the app gives it a single page).
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class RtlViewPager extends ViewPager {

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
