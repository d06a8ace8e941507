/*
 * Shows error dialogs on the looper thread that created the handler. sendErrorMessage queues an
 * error code, and handleMessage passes it to showDialog, which attaches an ErrorDialog to the
 * weakly held activity. A listener given to setListener applies to the next dialog shown and is
 * then dropped. After clearContext, or once the activity is collected, queued messages are
 * discarded and no dialog appears.
 */
package com.selsatia.golive.utils;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.model.Error;

import java.lang.ref.WeakReference;

public class BasErrorHandler extends Handler {
    private static final int MSG_SHOW_DIALOG = 1;

    /**
     * Weak, so that pending messages do not keep the activity alive.
     */
    private WeakReference<FragmentActivity> activityWR;
    private ErrorDialog.OnErrorDialogListener listener;

    public BasErrorHandler(FragmentActivity activity) {
        this.activityWR = new WeakReference<>(activity);
    }

    public void sendErrorMessage(Error.Codes errorCode) {
        final Message message = new Message();
        message.what = MSG_SHOW_DIALOG;
        message.obj = errorCode;
        sendMessage(message);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW_DIALOG:
                // Anything other than an error code, including null, falls back to
                // SERVER_NOT_REACHABLE.
                if (msg.obj == null || !(msg.obj instanceof Error.Codes)) {
                    showDialog(Error.Codes.SERVER_NOT_REACHABLE);
                } else {
                    showDialog((Error.Codes) msg.obj);
                }
                break;
        }
    }

    private void showDialog(Error.Codes errorCode) {
        if (canShowDialog()) {
            final FragmentActivity fragmentActivity = activityWR.get();
            final ErrorDialog errorDialog = ErrorDialog.newInstance(errorCode);
            errorDialog.setErrorDialogListener(listener);
            errorDialog.show(fragmentActivity.getSupportFragmentManager(), ErrorDialog.TAG);
            // The listener is cleared only when a dialog is actually shown, so it waits for the
            // next one otherwise.
            listener = null;
        }
    }

    public boolean canShowDialog() {
        return activityWR != null && activityWR.get() != null;
    }

    public void clearContext() {
        activityWR.clear();
    }

    public void setListener(ErrorDialog.OnErrorDialogListener listener) {
        this.listener = listener;
    }
}
