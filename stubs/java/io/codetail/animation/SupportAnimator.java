/*
 * Stand-in for the circular reveal library's SupportAnimator, which no registry serves: it wraps the
 * platform's reveal animator, with only the members that the app calls.
 */
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.animation.Interpolator;

public class SupportAnimator {
    private final Animator animator;

    SupportAnimator(Animator animator) {
        this.animator = animator;
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    /**
     * Only the end is forwarded; the library also passes on start, cancel and repeat.
     */
    public void addListener(final SimpleAnimatorListener listener) {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }
        });
    }

    public void start() {
        animator.start();
    }

    public static class SimpleAnimatorListener {
        public void onAnimationEnd() {
        }
    }
}
