/*
 * Frameless loading overlay that the user cannot cancel. onCreate selects a panel theme and turns
 * off cancelling, onCreateView inflates the spinner layout, and onStart dims the screen behind it
 * to half brightness.
 */
package com.selsatia.golive.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.selsatia.golive.R;

public class LoadingDialog extends DialogFragment {

    public static final String TAG = LoadingDialog.class.getSimpleName();


    public static LoadingDialog newInstance() {

        LoadingDialog fragment = new LoadingDialog();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Panel);
        // With cancelling off, neither the back key nor a touch outside closes the overlay; only
        // code can dismiss it.
        this.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_loading, container, false);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // The dialog window exists by onStart, so its attributes can be changed here.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.5f;
        // OR-ing in the flag keeps the window's existing flags; without FLAG_DIM_BEHIND the
        // dimAmount above would have no effect.
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);

    }

}
