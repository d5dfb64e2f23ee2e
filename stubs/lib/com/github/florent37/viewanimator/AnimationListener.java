// Stand-in for ViewAnimator (com.github.florent37.viewanimator), which no registry serves here:
// the listener called when an animation has ended.
package com.github.florent37.viewanimator;

public interface AnimationListener {

    interface Stop {
        void onStop();
    }
}
