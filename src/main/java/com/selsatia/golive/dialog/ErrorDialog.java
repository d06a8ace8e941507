/*
 * Alert that shows the message for one Error.Codes value, with a single OK button, the launcher
 * icon and the app name as title. The code travels in the arguments bundle from newInstance; if it
 * is absent, NONE is used. OK first notifies the weakly held click listener with the code and then
 * dismisses. Every dismissal first notifies the dismiss listener.
 */
package com.selsatia.golive.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.selsatia.golive.R;
import com.selsatia.golive.model.Error;

import java.lang.ref.WeakReference;

public class ErrorDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = ErrorDialog.class.getSimpleName();

    private static final String ARG_ERROR_CODE = "error_code";

    /**
     * The weak reference keeps the dialog from keeping its listener alive. get() may return null
     * once the listener is collected, and onClick checks for this.
     */
    private WeakReference<OnErrorDialogListener> listenerRef;

    /**
     * Held strongly, unlike the click listener, and called on every dismissal, not just on OK.
     */
    private OnErrorDialogDismissListener dismissListener;

    private Error.Codes error;

    public static ErrorDialog newInstance(final com.selsatia.golive.model.Error.Codes error) {
        ErrorDialog fragment = new ErrorDialog();

        Bundle args = new Bundle(1);
        args.putSerializable(ARG_ERROR_CODE, error);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(ARG_ERROR_CODE)) {
            // The enum was stored as a Serializable and is cast back to Error.Codes here.
            error = (Error.Codes) bundle.getSerializable(ARG_ERROR_CODE);
        } else {
            error = Error.Codes.NONE;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The message text is resolved from the stored code, using the activity as context.
        builder.setMessage(Error.getMessage(activity, error))
                .setCancelable(false)
                .setNeutralButton(R.string.dialog_btn_ok, this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.app_name)
                .create();

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dismiss listener runs before the framework tears the fragment down.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }

        super.onDismiss(dialog);
    }

    public void setErrorDialogListener(OnErrorDialogListener listener) {
        listenerRef = new WeakReference<OnErrorDialogListener>(listener);
    }

    public void setErrorDialogDismissListener(OnErrorDialogDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listenerRef != null) {
            OnErrorDialogListener listener = listenerRef.get();

            if (listener != null) {
                listener.onOkClick(error);
            }
        }

        // Dismissing triggers onDismiss, so the dismiss listener fires after the click listener.
        dismissAllowingStateLoss();
    }

    public interface OnErrorDialogListener {

        void onOkClick(Error.Codes error);
    }

    public interface OnErrorDialogDismissListener {

        void onDismiss();
    }
}
