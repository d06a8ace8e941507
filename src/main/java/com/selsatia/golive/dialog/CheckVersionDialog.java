/*
 * Non-cancellable update prompt with one neutral button; a click is forwarded to
 * CheckVersionDialogPresenter. The fragment is also the presenter's view: it supplies the URL from
 * its arguments, builds the browser and home-screen intents, counts the activities that can
 * resolve an intent and starts them. Use getInstance so the URL sits in the arguments bundle and
 * survives re-creation of the fragment.
 */
package com.selsatia.golive.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.selsatia.golive.R;

public class CheckVersionDialog extends DialogFragment implements CheckVersionDialogView {

    public static final String TAG = CheckVersionDialog.class.getCanonicalName();
    /**
     * Arguments key under which getInstance stores the update URL.
     */
    static final String ARG_URL = "URL_ARGUMENT";
    CheckVersionDialogPresenter presenter;
    /**
     * This stays null when no URL argument was supplied; the presenter then sends the user to the
     * home screen.
     */
    String url;
    /**
     * The presenter is created in onCreate, and the button only exists once the dialog is shown,
     * so a click can never reach a null presenter.
     */
    View.OnClickListener onBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.onNeutralBtnClick(v);
        }
    };

    public CheckVersionDialog() {
    }

    public static CheckVersionDialog getInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        CheckVersionDialog fragment = new CheckVersionDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new CheckVersionDialogPresenter(this);

        Bundle bndl = getArguments();
        // If the arguments are missing or lack the key, url stays null.
        if (bndl != null && bndl.containsKey(ARG_URL)) {
            url = bndl.getString(ARG_URL);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(R.string.check_version_dialog_message)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Swallow the release of the back key so the dialog cannot be left
                        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
                    }
                })
                .setNeutralButton(R.string.version_btn_update, null)
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only after the dialog has been shown, which is why
                // this lookup runs inside the show listener.
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                button.setOnClickListener(onBtnClickListener);
            }
        });

        return alertDialog;
    }

    @Override
    public int getResolvedActivitiesCount(Context context, Intent combinedIntent) {
        // Flags 0 count every matching activity; a result of 0 means nothing can open the intent.
        return context.getPackageManager().queryIntentActivities(combinedIntent, 0).size();
    }

    @Override
    public void startActivityByIntent(Intent intent) {
        startActivity(intent);
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Intent getIntentByUri(Uri uri) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        // The URL opens in a new task, and any existing task of the target activity is cleared.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return browserIntent;
    }

    @Override
    public Intent getGoHomeIntent() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // Sends the user to the launcher, which is the fallback when no URL can be opened.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startMain;
    }
}
