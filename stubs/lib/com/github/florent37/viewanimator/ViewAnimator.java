// Stand-in for ViewAnimator (com.github.florent37.viewanimator), which no registry serves here.
// animate(views) returns a builder of property animations made with Android's animators; each
// duration(ms) given closes a step of the animations asked for since the previous step, the
// steps play one after another in an AnimatorSet, and the stop listeners run when it has ended.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {

    private final List<AnimationListener.Stop> stopListeners = new ArrayList<>();
    private boolean ended;

    public static AnimationBuilder animate(View... views) {
        return new AnimationBuilder(new ViewAnimator(), views);
    }

    /** Called once the animation has ended, at once when it already has. */
    public ViewAnimator onStop(AnimationListener.Stop stop) {
        if (ended) {
            stop.onStop();
        } else {
            stopListeners.add(stop);
        }
        return this;
    }

    ViewAnimator start(List<List<Animator>> steps) {
        List<Animator> sequence = new ArrayList<>();
        for (List<Animator> step : steps) {
            AnimatorSet together = new AnimatorSet();
            together.playTogether(step);
            sequence.add(together);
        }
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(sequence);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (ended) {
                    return;
                }
                ended = true;
                for (AnimationListener.Stop stop : new ArrayList<>(stopListeners)) {
                    stop.onStop();
                }
                stopListeners.clear();
            }
        });
        set.start();
        return this;
    }
}
