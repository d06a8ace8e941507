/*
 * The contract the presenter uses to drive the dialog: setters for text, visibility and image,
 * actions to dismiss, open the player or show an error, and callbacks that format dates and times.
 */
package com.selsatia.golive.dialog.tvguide.catchuptimer;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selsatia.golive.data.Settings;
import com.selsatia.golive.mvp.MvpView;
import com.selsatia.golive.ui.epg.model.DateTitleType;

public interface CatchupTimerView extends MvpView {

    void setTitle(@Nullable String title);

    void setSubtitle(@Nullable String subText);

    void setDescription(@Nullable String description);

    void setStartEventDescription(int minutes, int seconds);

    void setDescriptionVisibility(int visibility);

    void setPreviewImageUrl(@Nullable String url);

    void dismissView();

    void goToCatchupFullscreen(@NonNull Parcelable eventItem, Settings settings);

    void showErrorDialog(com.selsatia.golive.model.Error.Codes error);

    /**
     * Turns the day type the presenter picked into display text; startTimeMillis is used for
     * OTHER.
     */
    String getFormattedDate(DateTitleType dateType, long startTimeMillis);

    String getFormattedTime(long timestamp);
}
