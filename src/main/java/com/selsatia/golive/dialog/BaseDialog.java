/*
 * Base for themed, full-size dialogs. onCreate registers a GuideActivity host as the exit listener
 * and applies a no-title theme, onCreateDialog registers the fragment as its own show listener,
 * and onShow sizes the window as a fraction of the display. A TV dongle uses its own width and
 * height fractions. On dismissal the exit listener, if one is set, is told.
 */
package com.selsatia.golive.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import com.selsatia.golive.App;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.R;
import com.selsatia.golive.utils.Log;

public class BaseDialog extends DialogFragment implements DialogInterface.OnShowListener {

    private static final String TAG = BaseDialog.class.getCanonicalName();

    /**
     * This is set only when the host is a GuideActivity; it stays null otherwise, and then
     * onDismiss skips the callback.
     */
    protected OnDialogExitListener onDialogExitListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() instanceof GuideActivity) {
            onDialogExitListener = (OnDialogExitListener) getActivity();
        }

        setStyle(STYLE_NO_TITLE, R.style.UserGuideDialogTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Without this registration onShow never runs and the dialog keeps its theme's default
        // size.
        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (onDialogExitListener != null) {
            onDialogExitListener.onDialogExit();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Activity activity = getActivity();

        // The fragment may already be detached from its activity by the time the show event
        // arrives.
        if (activity == null) {
            return;
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        TypedValue tv = new TypedValue();

        int widthPercentageId = App.isTvDongle() ? R.dimen.user_guide_dialog_width_percentage_tv :
                R.dimen.user_guide_dialog_width_percentage;
        // The dimen is read as a float fraction, with references resolved, and the cast truncates.
        // For example, 0.8 on a display 1920 px wide gives 1536 px.
        activity.getResources().getValue(widthPercentageId, tv, true);
        int dialogWidth = (int) (displayMetrics.widthPixels * tv.getFloat());

        int heightPercentageId = App.isTvDongle() ? R.dimen.user_guide_dialog_height_percentage_tv :
                R.dimen.user_guide_dialog_height_percentage;

        // The same TypedValue is reused; this is harmless because the width has already been
        // computed from it.
        activity.getResources().getValue(heightPercentageId, tv, true);
        int dialogHeight = (int) (displayMetrics.heightPixels * tv.getFloat());

        Dialog draftDialog = getDialog();

        // getDialog() returns null if the dialog was dismissed between showing and this point.
        if (draftDialog != null) {
            draftDialog.getWindow().setLayout(dialogWidth, dialogHeight);
        } else {
            Log.w(TAG, "onShow(..) failed: dialog dismissed");
        }

    }
}
