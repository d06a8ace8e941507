package com.selsatia.golive.dialog.tvguide.eventinfo;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.mvp.MvpView;
import com.selsatia.golive.ui.epg.model.DateTitleType;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

/**
 * What the presenter needs from the event info dialog: setting text and visibilities of its parts,
 * navigating to playback and formatting dates and times.
 */
public interface TvGuideEventInfoView extends MvpView {

    void setTitle(@Nullable String text);

    void setSubtitle(@Nullable String text);

    void setDescription(@Nullable String description);

    void setDescriptionVisibility(int visibility);

    void setImageContainerVisibility(int visibility);

    void setPreviewImageUrl(@Nullable String url);

    /**
     * Loads the preview of the channel's live picture instead of the event's preview URL.
     */
    void loadPreviewImage(int channelId);

    void setUnavailableVideoCoverVisibility(int visibility);

    void setUnavailableVideoIconVisibility(int visibility);

    void setPlayBtnIconVisibility(int visibility);

    void setRemindMeBtnVisibility(int visibility);

    /**
     * The text also tells the dialog which action the next click on the button takes.
     */
    void setRemindMeBtnText(@StringRes int textId);

    void dismissView();

    void showCatchupTimer(@NonNull EpgItemChannel channel,
                          @NonNull EpgItemProgram program,
                          @NonNull EpgEventResponse eventResponse);

    void goToCatchupFullscreen(@NonNull Parcelable eventItem, Settings settings);

    void goToLiveFullscreen(int channelId, Settings settings);

    void showErrorDialog(com.selsatia.golive.model.Error.Codes code);

    /**
     * timeInMillis is used only for OTHER; the other types map to fixed labels.
     */
    String getFormattedDate(DateTitleType dateTitleType, long timeInMillis);

    String getFormattedTime(long timeMillis);

    void requestFocusByDescription();

    void requestFocusByPlayBtn();
}
