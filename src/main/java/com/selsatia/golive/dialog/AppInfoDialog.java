/*
 * Shows the about screen: it inflates the info layout, fills in the version line and the license
 * text, and makes the OK button close the dialog. The two privacy policy rows become visible only
 * when the policy URL string is non-empty and the device is not a TV dongle.
 */
package com.selsatia.golive.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selsatia.golive.App;
import com.selsatia.golive.R;

/**
 * "About" dialog with the app version, license text and, where configured, privacy policy rows.
 * BaseDialog applies its theme and size and reports its dismissal to a GuideActivity host.
 */
public class AppInfoDialog extends BaseDialog {

    public static final String TAG = "app_info";


    public static AppInfoDialog newInstance() {
        AppInfoDialog infoFragment = new AppInfoDialog();

        return infoFragment;
    }

    public AppInfoDialog() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_app_info, container, false);

        Button okButton = (Button) v.findViewById(R.id.appinfo_ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(final View view) {
                // Unlike dismiss(), this does not throw if the host's state has already been
                // saved.
                dismissAllowingStateLoss();
            }
        });
        // Initial focus goes to OK, so a remote's centre key closes the dialog straight away.
        okButton.requestFocus();

        ((TextView) v.findViewById(R.id.appinfo_text)).setText(getTextInfo(false));

        TextView licenseText = (TextView) v.findViewById(R.id.appinfo_text_license);
        licenseText.setText(R.string.license_info_text);
        // The license text is not focusable, so D-pad focus cannot land on it and stays on the OK
        // button.
        licenseText.setFocusable(false);

        if (!getString(R.string.selsatia_privacy_policy_url).isEmpty() && !App.isTvDongle()) {
            v.findViewById(R.id.appinfo_privacy_policy_title).setVisibility(View.VISIBLE);
            v.findViewById(R.id.appinfo_privacy_policy).setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * With debugMode true this returns App.getBuildInfoText(). Otherwise it joins the localized
     * label, ": " and the fixed version literal, for example "<label>: 2.186.5566".
     */
    private String getTextInfo(Boolean debugMode) {
        if (debugMode) {
            return App.getBuildInfoText();
        }

        String appVersion = getString(R.string.about_dialog_app_version) + ": 2.186.5566";

        return appVersion;
    }
}
