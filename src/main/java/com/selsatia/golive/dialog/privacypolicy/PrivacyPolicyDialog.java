/*
 * Non-cancelable dialog that shows the privacy policy page in a WebView and lets the user accept
 * it once a checkbox is ticked. Button and back-press events go to PrivacyPolicyPresenter, which
 * calls back into setPrivacyPolicyAccepted, launchApp and closeApp. Accepting saves the flag in
 * Settings, starts LoginActivity and finishes the host activity, while pressing back only finishes
 * it.
 */
package com.selsatia.golive.dialog.privacypolicy;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;

import com.selsatia.golive.LoginActivity;
import com.selsatia.golive.R;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.BaseDialog;
import com.selsatia.golive.ui.externalfont.ExternalFontCheckBox;

public class PrivacyPolicyDialog extends BaseDialog implements PrivacyPolicyContract.View {

  public final static String TAG = PrivacyPolicyDialog.class.getSimpleName();

  PrivacyPolicyPresenter presenter;

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    presenter = new PrivacyPolicyPresenter(this);
    // The anonymous Dialog overrides back so that it closes the host activity through the
    // presenter rather than just dismissing the dialog.
    Dialog dialog = new Dialog(getActivity(), getTheme()) {
      @Override
      public void onBackPressed() {
        presenter.onBackBtnPressed();
      }
    };
    dialog.setOnShowListener(this);
    // With cancel disabled, touches outside the dialog do not dismiss it.
    setCancelable(false);
    return dialog;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.dialog_privacy_policy, container, false);
    initViews(root);
    return root;
  }

  private void initViews(View root) {
    WebView webView = (WebView) root.findViewById(R.id.web_view);
    // JavaScript is turned on for the policy page, and a plain WebViewClient keeps link navigation
    // inside this WebView.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient());
    webView.loadUrl(getString(R.string.selsatia_privacy_policy_url));

    final View btnAccept = root.findViewById(R.id.btn_accept);
    btnAccept.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        presenter.onAcceptBtnClick();
      }
    });
    ExternalFontCheckBox chbAccept = (ExternalFontCheckBox) root.findViewById(R.id.chb_accept);
    // The accept button follows the checkbox state, so unticking disables it again.
    chbAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        btnAccept.setEnabled(isChecked);
      }
    });
  }

  @Override
  public void setPrivacyPolicyAccepted() {
    // Each action checks that the fragment is still attached, since getContext and getActivity
    // return null after detach, and skips the work if not.
    if (getContext() != null) {
      Settings.getInstance(getContext()).setPrivacyPolicyAccepted(true);
    }
  }

  @Override
  public void launchApp() {
    if (getActivity() != null) {
      Intent intent = new Intent(getContext(), LoginActivity.class);
      getActivity().startActivity(intent);
    }
  }

  @Override
  public void closeApp() {
    if (getActivity() != null) {
      getActivity().finish();
    }
  }
}
