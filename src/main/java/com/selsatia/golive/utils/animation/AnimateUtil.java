/*
 * Runs small view animations. It expands or collapses a description text while reporting the
 * action to analytics, slides a fullscreen info container into place, grows a logo's height, and
 * scales a grid cell up or back down. A touch listener lets a play button be dragged sideways and
 * reports a left or right swipe on release. The static helpers keep no state; the listener keeps
 * the drag start, throttle time and touched view between events, and its two animator listeners
 * dim the button while it moves and restore it when it springs back.
 */
package com.selsatia.golive.utils.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatia.golive.analytics.AnalyticsManager;

public class AnimateUtil {

    /**
     * Serves both as the minimum gap between drag animations and as each drag animation's
     * duration, so a new step starts only after the previous one has had time to run.
     */
    public static final int ANIMATION_DELAY = 40;
    public static final float NORMAL_FACTOR = 1.0f;
    /**
     * Target scale of a focused cell; with the 0.5 pivot, cells grow and shrink about their
     * centre.
     */
    static final float SCALED_FACTOR = 1.2f;
    static final float PIVOT_POINT = 0.5f;
    static final long ANIMATION_DURATION = 200L;
    private static final int LOGO_ANIMATION_DURATION = 500;

    /**
     * Toggles the description: a view whose current height is zero is opened and any other is
     * closed, and the return value tells the caller which happened. eventType must be non-null
     * because equals is called on it, and the view's layout params must be RelativeLayout params.
     */
    public static boolean animateDescriptionShow(final TextView descriptionView, final String eventType, boolean isCurrent) {
        // The bottom margin grows and shrinks along with the height, up to one line height.
        final int viewBottomMargin = descriptionView.getLineHeight();
        boolean isOpening = descriptionView.getHeight() == 0;
        // Opening targets whole visible lines: a line height of 40 px with 5 lines and maxLines 3
        // gives 120 px. Closing starts from the current height.
        final int viewMaxHeight = isOpening ? descriptionView.getLineHeight() * Math.min(descriptionView.getLineCount(), descriptionView.getMaxLines()) : descriptionView.getHeight();

        String sendText;
        // The fraction runs from 0 to 1 when opening and from 1 to 0 when closing, and each frame
        // scales the target height and margin by it.
        float start = 0f, end = 1f;
        if (isOpening) {
            // The catchup fullscreen event type gets a generic label; other types say whether the
            // current or the next event is meant.
            if (eventType.equals("Catchup Full screen - Event description")) {
                sendText = "Open event description";
            } else {
                sendText = isCurrent ? "Open current event description" : "Open next event description";
            }
        } else {
            start = 1;
            end = 0;
            if (eventType.equals("Catchup Full screen - Event description")) {
                sendText = "Close event description";
            } else {
                sendText = isCurrent ? "Close current event description" : "Close next event description";
            }
        }
        AnalyticsManager.getInstance().sendEvent(eventType, sendText);

        ValueAnimator animate = ValueAnimator.ofFloat(start, end);
        animate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionView.getLayoutParams();
                float animatedValue = (float) valueAnimator.getAnimatedValue();
                // The int cast truncates, so at fraction 0.5 a 120 px target gives 60 px. The last
                // frame lands on the full target or on zero.
                params.height = (int) (viewMaxHeight * animatedValue);
                params.bottomMargin = (int) (viewBottomMargin * animatedValue);
                descriptionView.setLayoutParams(params);
                descriptionView.invalidate();
            }
        });
        animate.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Returns the text to its first line once the animation finishes, whichever way it
                // ran.
                descriptionView.scrollTo(0, 0);
            }
        });
        animate.setDuration(ANIMATION_DURATION)
                .start();
        return isOpening;
    }

    /**
     * Collapses the view at once, without animating. Once laid out at zero height, the next
     * animateDescriptionShow call treats the view as closed and opens it.
     */
    public static void resetDescriptionProperties(View descriptionView) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionView.getLayoutParams();
        params.height = 0;
        params.bottomMargin = 0;
        descriptionView.setLayoutParams(params);
        descriptionView.invalidate();
    }

    /**
     * Slides the container to translationY 0 after a 150 ms delay, requesting a layout at the
     * start, on every frame and at the end.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void showProgramInfoKitkat(final View programInfoContainerFullscreen) {

        programInfoContainerFullscreen.animate()
                .translationY(0f)
                .setDuration(ANIMATION_DURATION)
                .setStartDelay(150)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        super.onAnimationStart(animator);
                        programInfoContainerFullscreen.requestLayout();
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        programInfoContainerFullscreen.requestLayout();
                    }
                })
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        programInfoContainerFullscreen.requestLayout();

                    }
                })
                .start();
    }

    /**
     * Animates the view's height in whole pixels from startHeight to endHeight over 500 ms. The
     * overshoot interpolator carries the height past endHeight before it settles there. The view
     * must sit in a LinearLayout, and the caller's listener receives the start and end events.
     */
    public static void runLogoAnimation(int startHeight, int endHeight, final View view, Animator.AnimatorListener animatorListener) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startHeight, endHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.height = (int) valueAnimator.getAnimatedValue();
                view.setLayoutParams(layoutParams);
                view.invalidate();

            }
        });
        valueAnimator.addListener(animatorListener);
        valueAnimator.setInterpolator(new OvershootInterpolator());
        valueAnimator.setDuration(LOGO_ANIMATION_DURATION).start();
    }

    /**
     * Scales a cell up about its centre. The height goes from 1 to 1.2 while the width goes from 1
     * to 1.2 divided by scale, so scale 2 ends the width at 0.6 and scale 1 ends it at 1.2.
     */
    public static void animateEpgCellIn(final View cell, float scale) {
        ScaleAnimation animation = new ScaleAnimation(NORMAL_FACTOR,
                NORMAL_FACTOR / scale * SCALED_FACTOR,
                NORMAL_FACTOR,
                SCALED_FACTOR,
                Animation.RELATIVE_TO_SELF, PIVOT_POINT,
                Animation.RELATIVE_TO_SELF, PIVOT_POINT);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A ScaleAnimation changes only how the cell is drawn, not its scale properties,
                // so the cell would return to its real size when it ends. The posted runnable sets
                // both properties to 1.2 so the cell stays enlarged.
                cell.post(new Runnable() {
                    @Override
                    public void run() {
                        cell.setScaleX(SCALED_FACTOR);
                        cell.setScaleY(SCALED_FACTOR);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        cell.startAnimation(animation);
    }

    public static void animateEpgCellOut(final View cell) {
        ScaleAnimation animation = new ScaleAnimation(SCALED_FACTOR,
                NORMAL_FACTOR,
                SCALED_FACTOR,
                NORMAL_FACTOR,
                Animation.RELATIVE_TO_SELF, PIVOT_POINT,
                Animation.RELATIVE_TO_SELF, PIVOT_POINT);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(ANIMATION_DURATION);
        // The real scale is reset to 1 first, and the drawing-only animation then runs from 1.2
        // down to 1. The cell therefore looks enlarged at the start and ends at its true size.
        cell.setScaleX(NORMAL_FACTOR);
        cell.setScaleY(NORMAL_FACTOR);
        cell.startAnimation(animation);
    }

    /**
     * Receives the swipe decided when the button is released more than half its width from its
     * resting position.
     */
    public interface PlayBtnMoveListener {
        void onMoveRight();

        void onMoveLeft();
    }

    /**
     * Queried during a drag; a false answer stops the button from being dragged to that side of
     * its centre.
     */
    public interface PlayBtnMoveController {
        boolean couldMoveLeft();

        boolean couldMoveRight();
    }

    /**
     * Touch listener for a draggable play button. A DOWN must come before the MOVE events, because
     * only DOWN resets the drag start and the threshold flag. The controller must be non-null once
     * a MOVE arrives, while the move listener may be null.
     */
    public static class PlayFullTouchListener implements View.OnTouchListener {
        /**
         * Alpha used while the button is being dragged; it is restored to 1 when the button
         * springs back.
         */
        protected static final float BTN_ALPHA_MOVE = 0.4f;
        private float startX;
        private boolean isThresholdOvercome;
        /**
         * Time the last drag animation started, used to throttle MOVE events.
         */
        private long lastAnimationStartTime;
        private View playFullscreen;
        PlayBtnMoveListener playBtnMoveListener;
        PlayBtnMoveController playBtnMoveController;

		public PlayFullTouchListener(PlayBtnMoveListener playBtnMoveListener, PlayBtnMoveController playBtnMoveController) {
            this.playBtnMoveListener = playBtnMoveListener;
            this.playBtnMoveController = playBtnMoveController;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Stored so that the animator listeners, which receive no view argument, can change
            // this view's alpha.
            this.playFullscreen = view;

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = motionEvent.getX();
                    isThresholdOvercome = false;
                    break;

                case MotionEvent.ACTION_UP:
                    // The return animation starts from the current offset, so the checks below
                    // still see where the drag left the button.
                    playFullscreen.animate().translationX(0).setDuration(120)
                            .setListener(playPauseBtnTurnBackListener).start();
                    // With a width of 200, a release beyond 100 px reports a swipe: right for a
                    // positive offset, left for a negative one.
                    if (Math.abs(playFullscreen.getTranslationX()) > playFullscreen.getWidth() * 0.5) {

                        if (playFullscreen.getTranslationX() > 0) {
                            if (playBtnMoveListener != null) {
                                playBtnMoveListener.onMoveRight();
                            }
                        } else {
                            if (playBtnMoveListener != null) {
                                playBtnMoveListener.onMoveLeft();
                            }
                        }
                    }
                    // Integer division makes this 20 px for a width of 200. A larger offset
                    // consumes the UP; a smaller one falls through to false, so the view's own
                    // handling, such as a click, still runs.
                    if (Math.abs(playFullscreen.getTranslationX()) > playFullscreen.getWidth() / 10) {
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // ignore small moves until the drag threshold has been passed once
                    if (!isThresholdOvercome) {
                        // Example: a width of 180 needs a 30 px move from the DOWN position before
                        // dragging starts, and events are consumed until then.
                        if (Math.abs(motionEvent.getX() - startX) < playFullscreen.getWidth() / 6) {
                            return true;
                        } else {
                            isThresholdOvercome = true;
                        }
                    }

                    // Starts at most one drag animation per 40 ms; events in between start nothing
                    // and return false.
                    if (System.currentTimeMillis() - lastAnimationStartTime > ANIMATION_DELAY) {
                        lastAnimationStartTime = System.currentTimeMillis();
                        // getX is measured within the translated view, so translation plus x minus
                        // half the width is the offset that puts the button's centre under the
                        // finger. Translation 0, x 150 and width 200 give 50. A blocked left side
                        // stops any target at or left of centre.
                        if (!playBtnMoveController.couldMoveLeft()
                                && playFullscreen.getTranslationX() + motionEvent.getX() - playFullscreen.getWidth() / 2 <= 0) {
                            return true;
                        }
                        // Likewise, a blocked right side stops any target at or right of centre;
                        // either block consumes the event.
                        if (!playBtnMoveController.couldMoveRight()
                                && playFullscreen.getTranslationX() + motionEvent.getX() - playFullscreen.getWidth() / 2 >= 0) {
                            return true;
                        }
                        // Targets a full width or more from centre are skipped, which leaves the
                        // button where it is.
                        if (Math.abs(playFullscreen.getTranslationX() + motionEvent.getX() - playFullscreen.getWidth() / 2)
                                < playFullscreen.getWidth()) {
                            playFullscreen.animate()
                                    .translationX(playFullscreen.getTranslationX() + motionEvent.getX() - playFullscreen.getWidth() / 2)
                                    .setListener(playPauseBtnMoveAnimListener)
                                    .setDuration(ANIMATION_DELAY)
                                    .start();
                        }
                    }
                    break;

                default:
                    break;
            }
            return false;
        }

        /**
         * Dims the button when each drag step starts, setting alpha only if it is not already 0.4.
         */
        Animator.AnimatorListener playPauseBtnMoveAnimListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                if (playFullscreen != null && Float.compare(playFullscreen.getAlpha(), BTN_ALPHA_MOVE) != 0) {
                    playFullscreen.setAlpha(BTN_ALPHA_MOVE);
                }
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
        };

        /**
         * Brings the button back to full opacity once the return-to-centre animation ends.
         */
        Animator.AnimatorListener playPauseBtnTurnBackListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (playFullscreen != null) {
                    playFullscreen.setAlpha(1f);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }
}
