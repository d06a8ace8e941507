/*
 * Test-mode dialog for editing the backend base URL and the operator id. Both fields are filled
 * from Settings and reject spaces. The OK button stores both values, has DataManager update its
 * backend URL, and closes the dialog. Touching either spacer view closes it without saving.
 */
package com.selsatia.golive.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.selsatia.golive.R;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.fragment.LoginFragment;

public class TestModeSettingsDialog extends BaseDialog {

	public static final String TAG = "TestModeSettingsDialog";

	public static TestModeSettingsDialog newInstance() {
		TestModeSettingsDialog dialog = new TestModeSettingsDialog();
		return dialog;
	}

	private EditText basUrlTV;
	private EditText operatorIdTV;
	
	/**
	 * Returns true so the touch is consumed after dismissing, and views beneath never see it.
	 */
	private View.OnTouchListener dismissDialogOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            dismiss();
            return true;
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_test_mode_settings, container, false);
        rootView.findViewById(R.id.test_mode_space1).setOnTouchListener(dismissDialogOnTouchListener);
        rootView.findViewById(R.id.test_mode_space2).setOnTouchListener(dismissDialogOnTouchListener);
        Button backBtn = (Button) rootView.findViewById(R.id.test_mode_ok_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field text is read when OK is tapped, so the latest edits are saved.
                saveEditTextFieldsValue(basUrlTV.getText().toString(), operatorIdTV.getText().toString(),
                        getContext(),
                        DataManager.getInstance(getContext()));
                // Allows state loss, so a tap that arrives after the host's state has been saved
                // still closes the dialog.
                dismissAllowingStateLoss();
            }
        });
        basUrlTV = (EditText) rootView.findViewById(R.id.test_mode_bas_url);
        operatorIdTV = (EditText) rootView.findViewById(R.id.test_mode_operator_id);
        basUrlTV.setText(Settings.getInstance(getContext()).getBackendBaseUrl());
        operatorIdTV.setText(Settings.getInstance(getContext()).getOperatorId());
        // Reuses the login screen's input filter on both fields.
        basUrlTV.setFilters(new InputFilter[]{new LoginFragment.FilterSpaces()});
        operatorIdTV.setFilters(new InputFilter[]{new LoginFragment.FilterSpaces()});
		return rootView;
	}

    /**
     * Both values are stored before updateBackendUrl runs, and the context and DataManager come in
     * as parameters rather than from the fragment.
     */
    protected void saveEditTextFieldsValue(String bas_url, String operatorId,
                                           Context context,
                                           DataManager dataManager) {
        Settings.getInstance(context).saveBackendBaseUrl(bas_url);
        Settings.getInstance(context).saveOperatorId(operatorId);
        dataManager.updateBackendUrl();
    }

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
