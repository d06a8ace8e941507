/*
 * Onboarding dialog that pages through slides built from resources. Next moves one slide ahead, or
 * finishes on the last one; Skip, shown only on phones that are not TV dongles, finishes at once.
 * Either one sets a flag so that onDismiss does not log a tap-out exit. Every cancel or dismiss
 * stores the guide-seen flag and notifies a weakly held listener. Each page change updates the
 * indicator's accessibility text and the button label, and logs the step as a swipe or a button
 * tap.
 */
package com.selsatia.golive.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.adapter.SlidesAdapter;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.model.Slide;
import com.selsatia.golive.utils.SlidesManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class UserGuideDialog extends BaseDialog implements View.OnClickListener, ViewPager.OnPageChangeListener {

    public static final String TAG = "user_guide";

    /**
     * Filled with the 1-based page and the total, for example "Page 1 of 5".
     */
    private static final String CONTENT_DESC_FOR_INDICATOR = "Page %d of %d";

    public static UserGuideDialog newInstance() {
        return new UserGuideDialog();
    }

    private ViewPager slidesPager;
    private CirclePageIndicator slidesPagerIndicator;
    private Button nextSlideButton;
    private Button skipButton;

    private SlidesAdapter slidesAdapter;

    /**
     * Held weakly so the dialog does not keep the listener alive; once it is collected, nobody is
     * notified.
     */
    private WeakReference<OnUserGuideHasBeenSeenListener> hasBeenSeenListenerReference;

    private int slidesCount;
    /**
     * Set after Finish or Skip; onDismiss reads it to decide whether to log a tap-out exit.
     */
    private boolean isDismissWithHelpOfButtons;
    /**
     * Set while the Next button changes the page, so onPageSelected does not log a swipe.
     */
    private boolean isPageChangedByNextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_user_guide, container, false);
        slidesPager = (ViewPager) contentView.findViewById(R.id.user_guide_slides_pager);
        slidesPagerIndicator = (CirclePageIndicator) contentView.findViewById(R.id.user_guide_slides_inidcator);

        nextSlideButton = (Button) contentView.findViewById(R.id.user_guide_next);
        nextSlideButton.setOnClickListener(this);

        nextSlideButton.requestFocus();

        skipButton = (Button) contentView.findViewById(R.id.user_guide_skip);
        skipButton.setOnClickListener(this);
        // Skip is visible only when the phone resource flag is true and the device is not a TV
        // dongle.
        skipButton.setVisibility(getResources().getBoolean(R.bool.device_is_phone) && !App.isTvDongle() ? View.VISIBLE : View.GONE);

        initSlides();

        return contentView;
    }

    private void initSlides() {
        FragmentActivity activity = getActivity();
        // Without an activity no slides are built and slidesAdapter stays null; onPageSelected
        // handles that case.
        if (activity == null) {
            return;
        }
        Slide[] slides = SlidesManager.createSlidesFromResources(activity);
        slidesAdapter = new SlidesAdapter(activity, slides);
        slidesPager.setAdapter(slidesAdapter);
        slidesPagerIndicator.setFillColor(Color.WHITE);
        slidesPagerIndicator.setViewPager(slidesPager);
        slidesPagerIndicator.setOnPageChangeListener(this);
        // The count is cached for the indicator text, which starts at "Page 1 of N".
        slidesCount = slidesAdapter.getCount();
        slidesPagerIndicator.setContentDescription(String.format(Locale.US, CONTENT_DESC_FOR_INDICATOR, 1, slidesCount));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_guide_next:
                int totalSlidesCount = slidesAdapter.getCount();
                // The last slide is at index count-1, so Next acts as Finish there.
                if (slidesPager.getCurrentItem() == totalSlidesCount - 1) {
                    finishShowSlides();
                    AnalyticsManager.getInstance().sendEvent("User guide - Exit from Guide", "Tap Finish button");
                    isDismissWithHelpOfButtons = true;
                } else {
                    // The step number is the current index plus 2: the target page plus one for
                    // 1-based counting, so index 0 logs "Go to Step 2".
                    AnalyticsManager.getInstance().
                    sendEvent(String.format(Locale.US, "Go to Step %d", slidesPager.getCurrentItem() + 2),
                            "Next button");
                    isPageChangedByNextButton = true;
                    slidesPager.setCurrentItem(slidesPager.getCurrentItem() + 1, true);
                    // Cleared right away, so only callbacks fired during setCurrentItem are
                    // treated as button-driven.
                    isPageChangedByNextButton = false;
                }

                return;
            case R.id.user_guide_skip:
                finishShowSlides();
                AnalyticsManager.getInstance().sendEvent("User guide - Exit from Guide", "Tap Skip button");
                isDismissWithHelpOfButtons = true;
        }
    }

    private void saveGuideHasSeenFlag() {
        if (getActivity() != null) {
            Settings.getInstance(getActivity()).setGuideSeenFlag(true);
        }
    }

    private void finishShowSlides() {
        dismissAllowingStateLoss();
        // The seen flag is stored even if the activity lookup inside later fails;
        // saveGuideHasSeenFlag skips the write only when there is no activity.
        saveGuideHasSeenFlag();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        saveGuideHasSeenFlag();
        notifyHasBeenSeen();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        saveGuideHasSeenFlag();
        notifyHasBeenSeen();
        // Any dismissal not started by Finish or Skip is logged as a tap outside the pop-up.
        if (!isDismissWithHelpOfButtons) {
            AnalyticsManager.getInstance().sendEvent("User guide - Exit from Guide", "Tap out of pop up");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (!isPageChangedByNextButton) {
            // A swipe logs the new page as a 1-based step, so position 1 logs "Go to Step 2".
            AnalyticsManager.getInstance().
            sendEvent(String.format(Locale.US, "Go to Step %d", position + 1),
                    "Swipe the screen");
        }
        // With no adapter, the button simply shows Finish and the indicator text is left
        // unchanged.
        if (slidesAdapter == null) {
            nextSlideButton.setText(R.string.user_guide_finish);
            return;
        }
        slidesPagerIndicator.setContentDescription(String.format(Locale.US, CONTENT_DESC_FOR_INDICATOR, position + 1, slidesCount));
        // The last page shows Finish; every other page shows Next.
        if (position == slidesAdapter.getCount() - 1) {
            nextSlideButton.setText(R.string.user_guide_finish);
        } else {
            nextSlideButton.setText(R.string.user_guide_next_slide);
        }
    }

    public void setExternalDismissListener(OnUserGuideHasBeenSeenListener listener) {
        hasBeenSeenListenerReference = new WeakReference<OnUserGuideHasBeenSeenListener>(listener);
    }

    public void notifyHasBeenSeen() {
        // Nothing happens if no listener was set or it has already been collected.
        if (hasBeenSeenListenerReference != null) {
            OnUserGuideHasBeenSeenListener listener = hasBeenSeenListenerReference.get();
            if (listener != null)
                listener.onUserGuideHasBeenSeen();
        }
    }

    public interface OnUserGuideHasBeenSeenListener {
        void onUserGuideHasBeenSeen();
    }
}
