package com.selsatia.golive.utils.animation;

import android.animation.Animator;

/**
 * Animator listener with empty callbacks, so users override only the ones they need. Works with
 * ObjectAnimator, ValueAnimator, AnimatorSet and ViewPropertyAnimator.setListener.
 */
public abstract class SimpleAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
