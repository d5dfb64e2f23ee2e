// Stand-in for ViewAnimator (com.github.florent37.viewanimator), which no registry serves here:
// collects the property animations (alpha fades, layout height) for the views given to
// ViewAnimator.animate; duration(ms) sets the length of the animations added since the last
// duration call and makes them one step, start() plays the steps in order.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class AnimationBuilder {

    private final ViewAnimator viewAnimator;
    private final View[] views;
    private final List<List<Animator>> steps = new ArrayList<>();
    private List<Animator> step = new ArrayList<>();

    AnimationBuilder(ViewAnimator viewAnimator, View... views) {
        this.viewAnimator = viewAnimator;
        this.views = views;
    }

    public AnimationBuilder fadeIn() {
        for (View view : views) {
            step.add(ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f));
        }
        return this;
    }

    public AnimationBuilder fadeOut() {
        for (View view : views) {
            step.add(ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f));
        }
        return this;
    }

    /** Animates the layout height (in pixels) through the given values. */
    public AnimationBuilder height(float... heights) {
        for (final View view : views) {
            ValueAnimator animator = ValueAnimator.ofFloat(heights);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        params.height = Math.round((Float) animation.getAnimatedValue());
                        view.requestLayout();
                    }
                }
            });
            step.add(animator);
        }
        return this;
    }

    public AnimationBuilder height(int... heights) {
        float[] values = new float[heights.length];
        for (int i = 0; i < heights.length; i++) {
            values[i] = heights[i];
        }
        return height(values);
    }

    /**
     * Here this also closes a step, so animations added after it wait until this step ends. In
     * ViewAnimator, duration only sets the length, and a later step starts with thenAnimate.
     */
    public AnimationBuilder duration(long duration) {
        for (Animator animator : step) {
            animator.setDuration(duration);
        }
        closeStep();
        return this;
    }

    public ViewAnimator start() {
        closeStep();
        return viewAnimator.start(steps);
    }

    private void closeStep() {
        if (!step.isEmpty()) {
            steps.add(step);
            step = new ArrayList<>();
        }
    }
}
