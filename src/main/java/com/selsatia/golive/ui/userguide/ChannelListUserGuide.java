/*
 * Walks the user through three channel-list steps with TapTargetView prompts: swiping the side
 * menu open, going to fullscreen, and starting a channel reorder. Each step is stored as done in
 * the user guide settings. showPrompt shows the first step not yet done, and initCancelConditions
 * hooks the menu manager and fragment so that doing a step without a prompt also records it.
 * comeToScreen sets isActive and destroy clears it, and a prompt's dismissal records its step only
 * while isActive is true.
 */
package com.selsatia.golive.ui.userguide;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.Display;
import android.view.View;

import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.R;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.fragment.BaseGuideFragment;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.special.ResideMenu.ResideMenu;

public class ChannelListUserGuide implements UserGuide {

    /**
     * Values held by screenMode. MODE_VISIBLE is 0, so it is also the state of a new instance,
     * since an int field starts at 0.
     */
    public static final int MODE_VISIBLE = 0;
    public static final int MODE_PROMPT_VISIBLE = 1;
    public static final int MODE_FRAGMENT_PAUSED = 2;
    public static final int MODE_FRAGMENT_HIDDEN = 3;
    public static final int MODE_FULLSCREEN = 4;

    /**
     * Text sizes and alphas applied identically to every prompt built in this class; the alphas
     * lie in the 0 to 1 range.
     */
    private final int PROMPT_TITLE_SIZE_DP = 22;
    private final int PROMPT_DESCRIPTION_SIZE_DP = 20;
    private final float PROMPT_DESCRIPTION_ALFA = 1.0f;
    private final float PROMPT_OUTER_CIRCLE_ALFA = 0.96f;

    private final int PROMPT_NUMBER = 3;

    /**
     * Bundle key under which destroy saves screenMode.
     */
    private final String KEY_SCREEN_MODE = "KEY_SCREEN_MODE";

    protected Settings.UserGuideSettings settings;
    private BaseGuideFragment fragment;

    /**
     * One of the MODE_ constants. It becomes MODE_PROMPT_VISIBLE when a prompt opens and returns
     * to MODE_VISIBLE when that prompt is dismissed.
     */
    private int screenMode;
    /**
     * True from comeToScreen until destroy. Prompt dismissals mark their step as done only while
     * it is true, so a dismissal arriving after destroy records nothing.
     */
    private boolean isActive;

    /**
     * Reads the user guide settings once from the fragment's context; the guide stays inactive
     * until comeToScreen is called.
     */
    public ChannelListUserGuide(BaseGuideFragment fragment) {
        this.fragment = fragment;
        settings = Settings.getInstance(fragment.getContext()).getUserGuideSettings();
        isActive = false;
    }

    @Override
    public void create(Bundle savedInstanceState) {
    }

    /**
     * Clears the active flag before saving screenMode, so outState must not be null.
     */
    @Override
    public void destroy(Bundle outState) {
        isActive = false;
        outState.putInt(KEY_SCREEN_MODE, screenMode);
    }

    /**
     * prevMode is not read; only the active flag changes.
     */
    @Override
    public void comeToScreen(int prevMode) {
        isActive = true;
    }

    @Override
    public void goOutOfScreen(int mode) {
        // Only a plain visible state is replaced. Leaving while a prompt is up keeps
        // MODE_PROMPT_VISIBLE, and a second call keeps the mode recorded by the first.
        if (screenMode == MODE_VISIBLE) {
            screenMode = mode;
        }
    }

    /**
     * Shows at most one prompt, the first undone step in the order swipe menu, fullscreen,
     * reorder. For example, with the menu already swiped but fullscreen not done, only the
     * fullscreen prompt is tried; if all three are done, nothing is shown.
     */
    private void showPrompt() {
        //show appropriate prompt according to current step
        if (!settings.isSideMenuSwiped()) {
            showSwipeMenuPrompt();
        } else if (!settings.isGoToFullScreenPerformed()) {
            showGoToFullscreenPrompt();
        } else if (!settings.isChannelsReorderingPerformed()) {
            showChannelReorderingPrompt();
        }
    }

    /**
     * Unlike showPrompt, this registers a listener for every undone step, not just the first, so
     * any of them can be completed by the user's own action.
     */
    private void initCancelConditions() {
        //initialize cancel conditions for steps not yet performed
        if (!settings.isSideMenuSwiped()) {
            setCancelConditionForSwipeMenuPrompt();
        }
        if (!settings.isGoToFullScreenPerformed()) {
            setCancelFullScreenPromptCondition();
        }
        if (!settings.isChannelsReorderingPerformed()) {
            setCancelConditionForChannelReorderingPrompt();
        }
    }

    /**
     * Reaches the menu manager by casting the activity, so the fragment's activity must be a
     * GuideActivity.
     */
    private void setCancelConditionForSwipeMenuPrompt() {
        ((GuideActivity) fragment.getActivity()).getMenuManager().addMenuListener(swipeMenuListener);
    }

    /**
     * Kept in a field so the very same instance can be removed again in
     * removeCancelConditionForSwipeMenuPrompt.
     */
    private final ResideMenu.OnMenuListener swipeMenuListener = new ResideMenu.OnMenuListener() {
        @Override
        public void openMenu() {
            //menu opened by click doesn't count as a swipe
            if (Settings.getInstance(fragment.getContext()).getUserGuideSettings().isSlideMenuOpenedByClick()) {
                Settings.getInstance(fragment.getContext()).getUserGuideSettings().setSlideMenuOpenedByClick(false);
            } else {
                settings.setSlideMenuSwiped();
            }
        }

        @Override
        public void closeMenu() {
        }
    };

    private void removeCancelConditionForSwipeMenuPrompt() {
        ((GuideActivity) fragment.getActivity()).getMenuManager().removeMenuListener(swipeMenuListener);
    }

    private void setCancelFullScreenPromptCondition() {
        // The listener clears itself after the first move to fullscreen, so the step is recorded
        // only once.
        fragment.setGoToFullscreenListener(new BaseGuideFragment.GoToFullscreenListener() {
            @Override
            public void goToFullscreen() {
                settings.setGoToFullScreenPerformed();
                removeCancelFullScreenPromptCondition();
            }
        });
    }

    private void removeCancelFullScreenPromptCondition() {
        fragment.setGoToFullscreenListener(null);
    }

    private void setCancelConditionForChannelReorderingPrompt() {
        fragment.setOnStartChannelReorderListener(new BaseGuideFragment.OnStartChannelReorderListener() {
            @Override
            public void onStartReorder() {
                // Clears itself before marking the step, so only the first reorder start is
                // handled.
                fragment.setOnStartChannelReorderListener(null);
                settings.setChannelsReorderingPerformed();
            }
        });
    }

    private void showSwipeMenuPrompt() {
        screenMode = MODE_PROMPT_VISIBLE;
        // The passive swipe listener is removed while the prompt is up. Opening the menu now
        // dismisses the prompt through the one-shot listener below, and that dismissal records the
        // swipe when the guide is active.
        removeCancelConditionForSwipeMenuPrompt();

        Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // scrHeight gives a zero-width target rectangle from (0,0) to (0,scrHeight), spanning the
        // whole left edge, drawn with a target radius of 40.
        int scrHeight = size.y;

        //target the left screen edge
        final TapTargetView ttSwipeMenuView = TapTargetView.showFor(fragment.getActivity(),
                TapTarget.forBounds(new Rect(0, 0, 0, scrHeight),
                        getText(R.string.iug_swipe_menu_title),
                        getText(R.string.iug_swipe_menu_description))
                        .outerCircleColor(R.color.secondary_color)
                        .outerCircleAlpha(PROMPT_OUTER_CIRCLE_ALFA)
                        .targetCircleColor(android.R.color.transparent)
                        .titleTextSize(PROMPT_TITLE_SIZE_DP)
                        .descriptionTextSize(PROMPT_DESCRIPTION_SIZE_DP)
                        .descriptionTextAlpha(PROMPT_DESCRIPTION_ALFA)
                        .textColor(R.color.primary_color)
                        .textTypeface(Typeface.SANS_SERIF)
                        .dimColor(android.R.color.transparent)
                        .drawShadow(true)
                        .cancelable(true)
                        .tintTarget(false)
                        .transparentTarget(true)
                        .setProcessSwipeGesture(true)
                        .targetRadius(40),
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetCancel(TapTargetView view) {
                        super.onTargetCancel(view);
                    }

                    @Override
                    public void onTargetDismissed(TapTargetView view, boolean fromUser) {
                        // Resets the mode whether the user or the menu listener below dismissed
                        // the prompt.
                        screenMode = MODE_VISIBLE;
                        if (isActive) {
                            //don't set if the guide is not active
                            settings.setSlideMenuSwiped();
                        }
                    }
                });
        // Gives the prompt view a fixed content description.
        ttSwipeMenuView.setContentDescription("swipe_menu_prompt");

        //dismiss the prompt once the menu is opened
        ((GuideActivity) fragment.getActivity()).getMenuManager().addMenuListener(new ResideMenu.OnMenuListener() {
            @Override
            public void openMenu() {
                // Removing itself inside the callback makes this a one-shot listener.
                ttSwipeMenuView.dismiss(true);
                ((GuideActivity) fragment.getActivity()).getMenuManager().removeMenuListener(this);
            }

            @Override
            public void closeMenu() {
            }
        });
    }

    private void showGoToFullscreenPrompt() {
        // With no button, or a GONE one, there is nothing to point at. The counter is decremented
        // and the method returns before screenMode changes, so no prompt-visible state is left
        // behind.
        if (fragment.getMoveToFsBtn() == null || fragment.getMoveToFsBtn().getVisibility() == View.GONE) {
            settings.decrementChannelListCounter();
            return;
        }

        screenMode = MODE_PROMPT_VISIBLE;
        // Clears the fullscreen listener while the prompt is shown; completion is then recorded by
        // the dismissal callback instead.
        removeCancelFullScreenPromptCondition();

        TapTargetView.showFor(fragment.getActivity(),
                TapTarget.forView(fragment.getMoveToFsBtn(),
                        getText(R.string.iug_go_to_fullscreen_title),
                        getText(R.string.iug_go_to_fullscreen_description))
                        .outerCircleColor(R.color.secondary_color)
                        .outerCircleAlpha(PROMPT_OUTER_CIRCLE_ALFA)
                        .targetCircleColor(android.R.color.transparent)
                        .titleTextSize(PROMPT_TITLE_SIZE_DP)
                        .descriptionTextSize(PROMPT_DESCRIPTION_SIZE_DP)
                        .descriptionTextAlpha(PROMPT_DESCRIPTION_ALFA)
                        .textColor(R.color.primary_color)
                        .textTypeface(Typeface.SANS_SERIF)
                        .dimColor(android.R.color.transparent)
                        .drawShadow(true)
                        .cancelable(true)
                        .tintTarget(false)
                        .transparentTarget(true)
                        .setProcessSwipeGesture(false)
                        .targetRadius(30),
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        // Dismisses the prompt first, then clicks the real button to move to
                        // fullscreen. The button is fetched again here and may be null.
                        view.dismiss(true);
                        if (fragment.getMoveToFsBtn() != null) {
                            fragment.getMoveToFsBtn().performClick();
                        }
                    }

                    @Override
                    public void onTargetDismissed(TapTargetView view, boolean fromUser) {
                        screenMode = MODE_VISIBLE;
                        if (isActive) {
                            settings.setGoToFullScreenPerformed();
                        }
                    }
                })
                .setContentDescription("go_to_fullscreen_prompt");
    }

    private void showChannelReorderingPrompt() {
        // Without an anchor view the prompt is skipped, with the same counter decrement as the
        // fullscreen prompt.
        if (fragment.getPromptAnchorView() == null) {
            settings.decrementChannelListCounter();
            return;
        }

        screenMode = MODE_PROMPT_VISIBLE;

        final TapTargetView promptView = TapTargetView.showFor(fragment.getActivity(),
                TapTarget.forView(fragment.getPromptAnchorView(),
                        getText(R.string.iug_reorder_channels_title),
                        getText(R.string.iug_reorder_channels_description))
                        .outerCircleColor(R.color.secondary_color)
                        .outerCircleAlpha(PROMPT_OUTER_CIRCLE_ALFA)
                        .targetCircleColor(android.R.color.transparent)
                        .titleTextSize(PROMPT_TITLE_SIZE_DP)
                        .descriptionTextSize(PROMPT_DESCRIPTION_SIZE_DP)
                        .descriptionTextAlpha(PROMPT_DESCRIPTION_ALFA)
                        .textColor(R.color.primary_color)
                        .textTypeface(Typeface.SANS_SERIF)
                        .dimColor(android.R.color.transparent)
                        .drawShadow(true)
                        .cancelable(true)
                        .tintTarget(false)
                        .transparentTarget(true)
                        .setProcessSwipeGesture(true)
                        .targetRadius(30),
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetDismissed(TapTargetView view, boolean fromUser) {
                        screenMode = MODE_VISIBLE;
                        if (isActive) {
                            settings.setChannelsReorderingPerformed();
                        }
                    }

                    // Taps and long presses on the target are ignored. The prompt stays up until
                    // the reorder listener below dismisses it or it is cancelled, since cancelable
                    // is true.
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        //do nothing
                    }

                    @Override
                    public void onTargetLongClick(TapTargetView view) {
                        //do nothing
                    }
                });
        promptView.setContentDescription("channel_reordering_prompt");

        //cancel prompt when start reordering channels
        fragment.setOnStartChannelReorderListener(new BaseGuideFragment.OnStartChannelReorderListener() {
            @Override
            public void onStartReorder() {
                // Uses the same setter as setCancelConditionForChannelReorderingPrompt. It clears
                // itself, and the dismissal then records the step when the guide is active.
                fragment.setOnStartChannelReorderListener(null);
                promptView.dismiss(true);
            }
        });
    }

    /**
     * Resolves prompt strings through the fragment.
     */
    private CharSequence getText(@StringRes int id) {
        return fragment.getText(id);
    }

}
