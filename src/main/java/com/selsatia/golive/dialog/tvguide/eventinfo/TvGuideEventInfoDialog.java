/*
 * Shows the details of one TV guide program in a dialog fragment and hands every decision to
 * TvGuideEventInfoPresenter, keeping only view binding and navigation for itself. onCreate builds
 * the presenter, gives it the parent fragment as callback, and has it read the fragment arguments
 * and then any saved state. onCreateView binds the views, and onViewCreated asks the presenter to
 * set text, visibilities and focus for the dialog type. Clicks are passed on with the current
 * time, so the presenter can choose between live play, catchup play, an error dialog or a reminder
 * change; it then calls back into the setters and navigation methods below.
 */
package com.selsatia.golive.dialog.tvguide.eventinfo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatia.golive.App;
import com.selsatia.golive.CatchupPlayerActivity;
import com.selsatia.golive.R;
import com.selsatia.golive.VideoPlayerActivity;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.dialog.BaseDialog;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.dialog.tvguide.catchuptimer.CatchupTimerDialog;
import com.selsatia.golive.loader.PreviewLoader;
import com.selsatia.golive.ui.epg.model.DateTitleType;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.TimeFormat;
import com.selsatia.golive.utils.image.ImageDownloadManager;

import java.util.Date;

public class TvGuideEventInfoDialog extends BaseDialog implements TvGuideEventInfoView, View.OnClickListener {

    /**
     * Dialog type values read by the presenter's initDialogConfiguration; any other value makes it
     * throw IllegalArgumentException.
     */
    public static final int TYPE_UNAVAILABLE_FOR_PLAY = 0;
    public static final int TYPE_AVAILABLE_FOR_PLAY = 1;
    public static final int TYPE_FUTURE = 2;
    public static final String TAG = TvGuideEventInfoDialog.class.getSimpleName();

    /**
     * Height-to-width ratio used to keep the image container at 16:9; for example, a width of 640
     * px gives a height of 360 px.
     */
    private final float TV_ASPECT_RATIO = 9f / 16f;
    private TvGuideEventInfoPresenter presenter;

    private TimeFormat timeFormat = new TimeFormat(App.getContext());
    /**
     * Bound to the looper of the thread that constructs the dialog; showCatchupTimer posts through
     * it.
     */
    private Handler handler = new Handler();

    private View btnClose;
    private View btnRemindMeLayout;
    private View dialogLayout;
    private FrameLayout imageContainer;

    private ImageView ivPreview;
    private ImageView ivUnavailableVideo;
    private ImageView ivPlayBtn;
    private ImageView viewUnavailableVideoCover;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvDescription;
    private TextView btnRemindMeText;

    /**
     * Which reminder action a button click means; onClick derives it from the button's current
     * label.
     */
    enum RemindMeBtnState {
        REMIND_ME,
        UNSUBSCRIBE
    }

    public TvGuideEventInfoDialog() {
    }

    /**
     * Implemented by the parent fragment so the guide can refresh after a reminder changes;
     * onCreate obtains it by casting getParentFragment().
     */
    public interface TvGuideEventInfoDialogCallback {
        void updateProgramReminder(EpgItemChannel channel, EpgItemProgram program);

        void updateUi();
    }

    /**
     * Stores no preview-loader flag, so the presenter reads false and takes the preview image from
     * the event's URL.
     */
    public static TvGuideEventInfoDialog newInstance(@NonNull EpgItemChannel channel,
                                                     @NonNull EpgItemProgram program,
                                                     @NonNull EpgEventResponse eventResponse,
                                                     int type) {

        TvGuideEventInfoDialog dialog = new TvGuideEventInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable(TvGuideEventInfoPresenter.KEY_ARG_CHANNEL, channel);
        bundle.putSerializable(TvGuideEventInfoPresenter.KEY_ARG_PROGRAM, program);
        bundle.putSerializable(TvGuideEventInfoPresenter.KEY_ARG_EVENT_RESPONSE, eventResponse);
        bundle.putInt(TvGuideEventInfoPresenter.KEY_ARG_DIALOG_TYPE, type);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * When isUsePreviewLoader is true, an available-for-play dialog asks the hosting activity's
     * PreviewLoader for the channel's image instead of using the event's preview URL.
     */
    public static TvGuideEventInfoDialog newInstance(@NonNull EpgItemChannel channel,
                                                     @NonNull EpgItemProgram program,
                                                     @NonNull EpgEventResponse eventResponse,
                                                     int type,
                                                     boolean isUsePreviewLoader) {

        TvGuideEventInfoDialog dialog = new TvGuideEventInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable(TvGuideEventInfoPresenter.KEY_ARG_CHANNEL, channel);
        bundle.putSerializable(TvGuideEventInfoPresenter.KEY_ARG_PROGRAM, program);
        bundle.putSerializable(TvGuideEventInfoPresenter.KEY_ARG_EVENT_RESPONSE, eventResponse);
        bundle.putInt(TvGuideEventInfoPresenter.KEY_ARG_DIALOG_TYPE, type);
        bundle.putBoolean(TvGuideEventInfoPresenter.KEY_ARG_IS_USE_PREVIEW_LOADER, isUsePreviewLoader);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onDialogExitListener = null;
        presenter = new TvGuideEventInfoPresenter(this);
        // With no parent fragment the callback is null and the presenter skips guide updates; a
        // parent that does not implement the interface throws ClassCastException here.
        presenter.setDialogCallback((TvGuideEventInfoDialogCallback) getParentFragment());
        // Arguments are read before saved state, so values restored after recreation overwrite the
        // ones from newInstance.
        presenter.checkDialogArguments(getArguments());
        presenter.checkSavedInstanceState(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_tvguide_event_info, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The views were bound in onCreateView, so the presenter can already set text, visibility
        // and focus here.
        presenter.initDialogConfiguration();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The presenter writes the same keys the arguments use, so checkSavedInstanceState can
        // read them back on recreation.
        outState = presenter.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the dimmed area around the dialog closes it, the same as the close button.
            case R.id.root_view:
            case R.id.btn_close:
                presenter.onCloseViewClick();
                break;
            case R.id.btn_remind_me_layout:
                // The action depends on the visible label: only the "remind me" text means
                // subscribe, and any other text means unsubscribe. The presenter therefore has to
                // keep the label in step with the reminder state.
                if (btnRemindMeText.getText().toString().equals(getString(R.string.epg_event_info_dialog_remind_me))) {
                    presenter.onRemindMeBtnClick(getActivity(), RemindMeBtnState.REMIND_ME, System.currentTimeMillis());
                } else {
                    presenter.onRemindMeBtnClick(getActivity(), RemindMeBtnState.UNSUBSCRIBE, System.currentTimeMillis());
                }

                break;
            case R.id.iv_play_btn:
                presenter.onPlayBtnClick(System.currentTimeMillis());
                break;
        }
    }

    private void initViews(View view) {
        final View rootLayout = view.findViewById(R.id.root_view);
        dialogLayout = view.findViewById(R.id.dialog_layout);
        btnClose = view.findViewById(R.id.btn_close);

        tvTitle = (TextView) view.findViewById(R.id.tv_event_info_title);
        tvSubtitle = (TextView) view.findViewById(R.id.tv_event_info_subtitle);
        tvDescription = (TextView) view.findViewById(R.id.tv_event_info_description);
        // Lets a long description scroll inside its TextView instead of stretching the dialog.
        tvDescription.setMovementMethod(new ScrollingMovementMethod());

        ivPreview = (ImageView) view.findViewById(R.id.iv_preview);
        ivUnavailableVideo = (ImageView) view.findViewById(R.id.iv_unavailable_video);
        ivPlayBtn = (ImageView) view.findViewById(R.id.iv_play_btn);
        viewUnavailableVideoCover = (ImageView) view.findViewById(R.id.view_unavailable_video_cover);
        imageContainer = (FrameLayout) view.findViewById(R.id.image_container);
        btnRemindMeLayout = view.findViewById(R.id.btn_remind_me_layout);
        btnRemindMeText = (TextView) view.findViewById(R.id.btn_remind_me_text);

        // Dongle builds use a different unavailable-video icon.
        if (App.isTvDongle()) {
            ivUnavailableVideo.setImageResource(R.drawable.ic_unavailable_video_tv);
        }

        imageContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on every layout change and sets the height from the current width, for
                // example 1280 px wide gives 720 px high.
                imageContainer.getLayoutParams().height = (int) (imageContainer.getWidth() * TV_ASPECT_RATIO);
            }
        });
        rootLayout.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        ivPlayBtn.setOnClickListener(this);
        btnRemindMeLayout.setOnClickListener(this);
        // Setting a listener, even null, makes the view clickable, so taps inside the dialog are
        // consumed and do not reach root_view's close handler.
        dialogLayout.setOnClickListener(null);

        // On phones the close button sits below the dialog and is moved when the dialog grows too
        // tall; every other device hides it.
        if (getResources().getBoolean(R.bool.device_is_phone) && !App.isTvDongle()) {
            dialogLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
                    // A height of 0 means the button has not been measured yet. Example: dialog
                    // bottom 1700, top margin 20, button height 100 and root height 1800 give 1820
                    // ≥ 1800, so the button is pinned to the bottom and the dialog is placed above
                    // it. The listener then removes itself, so this happens at most once.
                    if (btnClose.getHeight() != 0 && bottom + params.topMargin + btnClose.getHeight() >= rootLayout.getHeight()) {
                        params.removeRule(RelativeLayout.BELOW);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        btnClose.setLayoutParams(params);
                        RelativeLayout.LayoutParams dialogParams = (RelativeLayout.LayoutParams) dialogLayout.getLayoutParams();
                        dialogParams.addRule(RelativeLayout.ABOVE, R.id.btn_close);
                        dialogLayout.setLayoutParams(dialogParams);
                        v.removeOnLayoutChangeListener(this);
                    }
                }
            });
        } else {
            // Without the close button, tapping outside the dialog is the on-screen way to close
            // it.
            btnClose.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(@Nullable String text) {
        tvTitle.setText(text);
    }

    @Override
    public void setSubtitle(@Nullable String text) {
        tvSubtitle.setText(text);
    }

    @Override
    public void setDescription(@Nullable String description) {
        tvDescription.setText(description);
    }

    @Override
    public void setDescriptionVisibility(int visibility) {
        tvDescription.setVisibility(visibility);
    }

    @Override
    public void setImageContainerVisibility(int visibility) {
        imageContainer.setVisibility(visibility);
    }

    @Override
    public void setPreviewImageUrl(@Nullable String url) {
        // Waits for the first global layout so the ImageView has a size before the image is
        // loaded; the listener removes itself, so each call loads the image once.
        ivPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                ivPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ImageDownloadManager.showPreview(getContext(), ivPreview, url);
            }
        });
    }

    @Override
    public void loadPreviewImage(int channelId) {
        // The hosting activity must implement PreviewLoader, or this cast throws
        // ClassCastException; a detached fragment gets null and loads nothing.
        PreviewLoader activity = (PreviewLoader) getActivity();
        if (activity != null) {
            activity.loadImagePreview(channelId, ivPreview);
        }
    }

    @Override
    public void setUnavailableVideoCoverVisibility(int visibility) {
        viewUnavailableVideoCover.setVisibility(visibility);
    }

    @Override
    public void setUnavailableVideoIconVisibility(int visibility) {
        ivUnavailableVideo.setVisibility(visibility);
    }

    @Override
    public void setPlayBtnIconVisibility(int visibility) {
        ivPlayBtn.setVisibility(visibility);
    }

    @Override
    public void setRemindMeBtnVisibility(int visibility) {
        btnRemindMeLayout.setVisibility(visibility);
    }

    @Override
    public void setRemindMeBtnText(@StringRes int textId) {
        btnRemindMeText.setText(textId);
    }

    @Override
    public void dismissView() {
        dismiss();
    }

    @Override
    public void showCatchupTimer(@NonNull EpgItemChannel channel,
                                 @NonNull EpgItemProgram program,
                                 @NonNull EpgEventResponse eventResponse) {
        // Showing the timer dialog is deferred to a later pass of the handler's message loop
        // rather than done inside this call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                CatchupTimerDialog.newInstance(channel, program, eventResponse)
                        .show(getFragmentManager(), TAG);
            }
        });
    }

    @Override
    public void goToCatchupFullscreen(@NonNull Parcelable eventItem, Settings settings) {
        // The event is passed as a Parcelable extra; the error counter in Settings is reset before
        // the player starts.
        Intent intent = new Intent(App.getContext(), CatchupPlayerActivity.class);
        intent.putExtra("event_item", eventItem);
        intent.putExtra("should_rotation_been_handled", true);
        settings.clearErrorMessageDialogCounter();
        startActivity(intent);
    }

    @Override
    public void goToLiveFullscreen(int channelId, Settings settings) {
        // Starts the live player for the channel; both Settings changes are made before
        // startActivity.
        Intent intent = VideoPlayerActivity.prepareIntent(getActivity(), channelId, true);
        settings.denyVersionCheck(true);
        settings.clearErrorMessageDialogCounter();
        startActivity(intent);
    }

    @Override
    public void showErrorDialog(com.selsatia.golive.model.Error.Codes code) {
        ErrorDialog.newInstance(code).show(getFragmentManager(), TAG);
    }

    @Override
    public String getFormattedDate(DateTitleType dateTitleType, long timeInMillis) {
        switch (dateTitleType) {
            case TODAY:
                return App.getContext().getString(R.string.epg_date_text_today);
            case YESTERDAY:
                return App.getContext().getString(R.string.epg_date_text_yesterday);
            case TOMORROW:
                return App.getContext().getString(R.string.epg_date_text_tomorrow);
            default:
                java.text.DateFormat dateFormat = DateFormat.getDateFormat(App.getContext());
                return dateFormat.format(new Date(timeInMillis));
        }
    }

    @Override
    public String getFormattedTime(long timeMillis) {
        // Uses the TimeFormat built once per dialog from the application context.
        return timeFormat.format(timeMillis);
    }

    @Override
    public void requestFocusByDescription() {
        // Initial focus for key navigation; the presenter puts it on the description when there is
        // no play button.
        tvDescription.requestFocus();
    }

    @Override
    public void requestFocusByPlayBtn() {
        // Used for playable events so the play button can be pressed straight away.
        ivPlayBtn.requestFocus();
    }
}
