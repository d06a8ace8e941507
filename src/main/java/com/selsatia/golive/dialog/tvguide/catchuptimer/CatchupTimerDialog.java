/*
 * Shows the title, date and time, optional description and preview image of a catchup event, with
 * a countdown until the event becomes available. The dialog only renders; CatchupTimerPresenter
 * owns the state and decides what is shown. newInstance stores the channel, program and event
 * response as arguments, and onCreate builds the presenter, which reads them. onViewCreated asks
 * the presenter to fill the views, and onStart/onStop start and stop its one-second timer. Two
 * layout listeners keep the preview at 16:9 and move the cancel button to the bottom when the
 * content is taller than the screen.
 */
package com.selsatia.golive.dialog.tvguide.catchuptimer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.dialog.BaseDialog;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.ui.epg.model.DateTitleType;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.TimeFormat;
import com.selsatia.golive.utils.image.ImageDownloadManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CatchupTimerDialog extends BaseDialog implements CatchupTimerView, View.OnClickListener {

    public static final String TAG = "CatchupTimerDialog";

    /**
     * Height-to-width ratio of the preview area: a container 640 px wide gets a height of 640 * 9
     * / 16 = 360 px.
     */
    private final float TV_ASPECT_RATIO = 9.0f / 16.0f;

    private CatchupTimerPresenter presenter;

    private ImageView ivPreview;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvDescription;
    private TextView tvStartEventDescription;
    private FrameLayout imageContainer;
    private View btnCancel;
    private View dialogLayout;

    /**
     * Built from the application context when the dialog object is created, so it does not depend
     * on the fragment being attached.
     */
    private TimeFormat timeFormat = new TimeFormat(App.getContext());

    /**
     * The three objects go into the arguments under the presenter's keys, so checkDialogArguments
     * can read them back after the fragment is recreated.
     */
    public static CatchupTimerDialog newInstance(@NonNull EpgItemChannel channel,
                                                 @NonNull EpgItemProgram program,
                                                 @NonNull EpgEventResponse eventResponse) {
        CatchupTimerDialog dialog = new CatchupTimerDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable(CatchupTimerPresenter.KEY_ARG_CHANNEL, channel);
        arguments.putSerializable(CatchupTimerPresenter.KEY_ARG_PROGRAM, program);
        arguments.putSerializable(CatchupTimerPresenter.KEY_ARG_EVENT_RESPONSE, eventResponse);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onDialogExitListener = null;
        presenter = new CatchupTimerPresenter(this);
        // Arguments are read first so that a non-empty saved state, read next, overwrites all
        // three fields.
        presenter.checkDialogArguments(getArguments());
        presenter.checkSavedInstanceState(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_start_catchup_timer, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so every view field that initViews assigned already exists when
        // the presenter calls the setters.
        presenter.configureDialog();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posts the first tick at once, so the countdown text appears right away instead of after
        // one second.
        presenter.startTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes any pending tick, so no update or player launch happens while the dialog is not
        // visible.
        presenter.stopTimer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The presenter adds its channel, program and event response to outState before the base
        // class saves its own state.
        super.onSaveInstanceState(presenter.saveInstanceState(outState));
    }

    @Override
    public void onClick(View v) {
        // A tap on the backdrop (root_view) and a tap on cancel both close the dialog the same
        // way.
        switch (v.getId()) {
            case R.id.root_view:
                presenter.onCloseViewClick();
                break;
            case R.id.btn_cancel:
                presenter.onCloseViewClick();
                break;
        }
    }

    private void initViews(View view) {
        final View rootLayout = view.findViewById(R.id.root_view);
        dialogLayout = view.findViewById(R.id.dialog_layout);
        btnCancel = view.findViewById(R.id.btn_cancel);
        tvTitle = (TextView) view.findViewById(R.id.tv_event_info_title);
        tvSubtitle = (TextView) view.findViewById(R.id.tv_event_info_subtitle);
        tvDescription = (TextView) view.findViewById(R.id.tv_event_info_description);
        tvDescription.setMovementMethod(new ScrollingMovementMethod());
        tvStartEventDescription = (TextView) view.findViewById(R.id.tv_start_event_description);
        ivPreview = (ImageView) view.findViewById(R.id.iv_preview);
        imageContainer = (FrameLayout) view.findViewById(R.id.image_container);
        imageContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only the LayoutParams height is changed, keeping the 9:16 ratio from whatever
                // width the container was given.
                imageContainer.getLayoutParams().height = (int) (imageContainer.getWidth() * TV_ASPECT_RATIO);
            }
        });

        rootLayout.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // Setting a null listener still makes the view clickable, so taps inside the dialog body
        // are consumed and do not reach root_view, which would close the dialog.
        dialogLayout.setOnClickListener(null);
        btnCancel.requestFocus();

        // Runs once, on the first layout in which the content no longer fits, and then removes
        // itself.
        dialogLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                RelativeLayout.LayoutParams paramsBtn = (RelativeLayout.LayoutParams) btnCancel.getLayoutParams();
                RelativeLayout.LayoutParams paramsDescription = (RelativeLayout.LayoutParams) tvStartEventDescription.getLayoutParams();
                RelativeLayout.LayoutParams paramsTextDescription = (RelativeLayout.LayoutParams) tvDescription.getLayoutParams();
                RelativeLayout.LayoutParams paramsImage = (RelativeLayout.LayoutParams) imageContainer.getLayoutParams();
                RelativeLayout.LayoutParams paramsSubtitle = (RelativeLayout.LayoutParams) tvSubtitle.getLayoutParams();
                // Total height the content needs when its parts are stacked top to bottom: each
                // view's height plus the margins between them plus the layout's own padding. For
                // example, 40 + 30 + 8 + 360 + 16 + 200 + 16 + 30 + 16 + 48 + 16 + 24 + 24 = 828
                // px.
                int requiredHeight = paramsBtn.bottomMargin +
                        btnCancel.getHeight() +
                        paramsBtn.topMargin +
                        tvStartEventDescription.getHeight() +
                        paramsTextDescription.bottomMargin +
                        tvDescription.getHeight() +
                        paramsImage.bottomMargin +
                        imageContainer.getHeight() +
                        paramsSubtitle.bottomMargin +
                        tvSubtitle.getHeight() +
                        tvTitle.getHeight() +
                        dialogLayout.getPaddingBottom() +
                        dialogLayout.getPaddingTop();
                // With no description text, its height and bottom margin do not count toward the
                // needed height.
                if (tvDescription.getText().toString().isEmpty()) {
                    requiredHeight -= paramsTextDescription.bottomMargin + tvDescription.getHeight();
                }

                // The zero-height check skips passes before the button has been measured. The
                // rules change when the content is taller than root_view or when the layout's
                // bottom edge has moved up.
                if (btnCancel.getHeight() != 0 && (requiredHeight > rootLayout.getHeight() || oldBottom > bottom)) {
                    // The button is pinned to the bottom of the parent, the countdown text sits
                    // above it, and the description sits above the countdown text, so the button
                    // stays on screen.
                    paramsBtn.removeRule(RelativeLayout.BELOW);
                    paramsBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    btnCancel.setLayoutParams(paramsBtn);
                    paramsDescription.removeRule(RelativeLayout.BELOW);
                    paramsDescription.addRule(RelativeLayout.ABOVE, R.id.btn_cancel);
                    tvStartEventDescription.setLayoutParams(paramsDescription);
                    paramsTextDescription.addRule(RelativeLayout.ABOVE, R.id.tv_start_event_description);
                    tvDescription.setLayoutParams(paramsTextDescription);
                    // Removing the listener stops the rules from being changed again on later
                    // layouts.
                    v.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    @Override
    public void setTitle(@Nullable String title) {
        tvTitle.setText(title);
    }

    @Override
    public void setSubtitle(@Nullable String subtitle) {
        tvSubtitle.setText(subtitle);
    }

    @Override
    public void setDescription(@Nullable String description) {
        tvDescription.setText(description);
    }

    @Override
    public void setStartEventDescription(int minutes, int seconds) {
        // Locale.US fixes how the numbers are written; the resource's format specifiers receive
        // minutes first, then seconds.
        tvStartEventDescription.setText(String.format(Locale.US,
                getString(R.string.epg_msg_event_is_not_available), minutes, seconds));
    }

    @Override
    public void setDescriptionVisibility(int visibility) {
        tvDescription.setVisibility(visibility);
    }

    @Override
    public void setPreviewImageUrl(@Nullable final String url) {
        // The image load waits for the next global layout so the preview has its final size. The
        // listener removes itself first, so the image loads only once.
        ivPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ivPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ImageDownloadManager.showPreview(getContext(), ivPreview, url);
            }
        });
    }

    @Override
    public void dismissView() {
        dismiss();
    }

    @Override
    public void goToCatchupFullscreen(@NonNull Parcelable eventItem, Settings settings) {
        Intent intent = new Intent(App.getContext(), CatchupPlayerActivity.class);
        // These extras are what CatchupPlayerActivity receives: the event to play and a flag set
        // to true.
        intent.putExtra("event_item", eventItem);
        intent.putExtra("should_rotation_been_handled", true);
        // The error dialog counter in settings is cleared before the player activity is started.
        settings.clearErrorMessageDialogCounter();
        startActivity(intent);
    }

    @Override
    public void showErrorDialog(com.selsatia.golive.model.Error.Codes error) {
        ErrorDialog.newInstance(error).show(getFragmentManager(), TAG);
    }

    @Override
    public String getFormattedDate(DateTitleType dateType, long startTimeMillis) {
        // TODAY, YESTERDAY and TOMORROW map to fixed strings. Any other type uses the device's
        // short date format for the event's start time.
        switch (dateType) {
            case TODAY:
                return App.getContext().getString(R.string.epg_date_text_today);
            case YESTERDAY:
                return App.getContext().getString(R.string.epg_date_text_yesterday);
            case TOMORROW:
                return App.getContext().getString(R.string.epg_date_text_tomorrow);
            default:
                SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(App.getContext());
                return sdf.format(new Date(startTimeMillis));
        }
    }

    @Override
    public String getFormattedTime(long timestamp) {
        return timeFormat.format(timestamp);
    }
}
