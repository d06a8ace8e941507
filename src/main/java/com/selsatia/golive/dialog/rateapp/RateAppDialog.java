/*
 * Rate-app dialog with a rating bar whose value decides a positive or negative follow-up.
 * RateAppPresenter receives each rating change, stores it and tells the dialog which layout to
 * show. The single action button then either opens the store listing or records the typed
 * feedback. Taps on the outer root view or the close button dismiss the dialog.
 */
package com.selsatia.golive.dialog.rateapp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.selsatia.golive.R;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.BaseDialog;
import com.selsatia.golive.ui.externalfont.ExternalFontButton;
import com.selsatia.golive.ui.externalfont.ExternalFontEditText;
import com.selsatia.golive.ui.externalfont.ExternalFontTextView;
import com.selsatia.golive.utils.Log;

public class RateAppDialog extends BaseDialog implements RateAppContract.View, View.OnClickListener {

  public static final String TAG = RateAppDialog.class.getSimpleName();
  /**
   * Ratings strictly above this count as positive: 4 and 5 lead to the store, while 3 and below
   * lead to the feedback form.
   */
  public static final int INTERNAL_RATING_THRESHOLD = 3;

  private RateAppPresenter presenter;

  AppCompatRatingBar rbAppRating;
  ExternalFontTextView tvConfirmRate;
  ExternalFontEditText etFeedback;
  ExternalFontButton btnRateDialog;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Creating the presenter sends the "show dialog" analytics event, so each view creation counts
    // as one showing.
    presenter = new RateAppPresenter(this, Settings.getInstance(getContext()));

    View rootView = inflater.inflate(R.layout.dialog_rate_app, container, false);
    rootView.setOnClickListener(this);
    // The inner layout gets the same listener so that taps on it are consumed by the empty case in
    // onClick and do not reach the root view, which dismisses.
    rootView.findViewById(R.id.layout_dialog).setOnClickListener(this);

    rbAppRating = (AppCompatRatingBar) rootView.findViewById(R.id.rb_app_rating);
    rbAppRating.setOnRatingBarChangeListener(new AppCompatRatingBar.OnRatingBarChangeListener() {
      @Override
      public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Math.round turns the float rating into the int the presenter expects; for example 3.5
        // becomes 4 (positive) and 3.4 becomes 3 (negative).
        presenter.appRatedInternal(Math.round(rating));
      }
    });

    tvConfirmRate = (ExternalFontTextView) rootView.findViewById(R.id.tv_confirm_rate);
    etFeedback = (ExternalFontEditText) rootView.findViewById(R.id.et_feedback);
    btnRateDialog = (ExternalFontButton) rootView.findViewById(R.id.btn_rate_dialog);
    btnRateDialog.setOnClickListener(this);

    View btnClose = rootView.findViewById(R.id.btn_close);
    // The close button is wired only when the device_is_phone resource is true; otherwise it is
    // hidden and a tap on the root view is the way out.
    if (getResources().getBoolean(R.bool.device_is_phone)) {
      btnClose.setOnClickListener(this);
    } else {
      btnClose.setVisibility(View.GONE);
    }
    return rootView;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_close:
      case R.id.root_view:
        dismiss();
        break;
      case R.id.btn_rate_dialog:
        // The presenter runs before dismiss so that submitFeedback can still read the feedback
        // field and moveToMarket still has a context.
        presenter.onBtnClick();
        dismiss();
        break;
      case R.id.layout_dialog:
        break;
    }
  }

  @Override
  public void showPositiveFlowUi() {
    tvConfirmRate.setVisibility(View.VISIBLE);
    btnRateDialog.setVisibility(View.VISIBLE);
    // Locking the rating bar as an indicator stops the user from changing the rating after the
    // follow-up layout is chosen.
    rbAppRating.setIsIndicator(true);
    tvConfirmRate.setText(R.string.rate_app_positive_answer_message);
    btnRateDialog.setText(R.string.rate_app_on_market_btn_text);
  }

  @Override
  public void showNegativeFlowUi() {
    tvConfirmRate.setVisibility(View.VISIBLE);
    btnRateDialog.setVisibility(View.VISIBLE);
    // Of the two flows, only this one makes the feedback field visible.
    etFeedback.setVisibility(View.VISIBLE);
    rbAppRating.setIsIndicator(true);
    tvConfirmRate.setText(R.string.rate_app_negative_answer_message);
    btnRateDialog.setText(R.string.rate_app_submit_btn_text);
  }

  @Override
  public void moveToMarket() {
    // Prefers the activity in the com.android.vending package that handles the market URI,
    // targeting it explicitly with new-task, reset-task and clear-top flags. When no such handler
    // is found, the https store page for the same fixed id opens in whatever handles web links.
    boolean marketFound = false;
    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tv.example.golive"));
    PackageManager pm = getContext().getPackageManager();
    for (ResolveInfo info : pm.queryIntentActivities(market, 0)) {
      if(info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
        ActivityInfo activityInfo = info.activityInfo;
        ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
        market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        market.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        market.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        market.setComponent(componentName);
        getContext().startActivity(market);
        marketFound = true;
        break;
      }
    }
    if (!marketFound) {
      Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tv.example.golive"));
      getContext().startActivity(webIntent);
    }
  }

  @Override
  public void submitFeedback() {
    String feedback = etFeedback.getText().toString();
    // Empty feedback is dropped. Non-empty text is written to the debug log, and a
    // NegativeFeedbackException is reported through Log.logCrashlyticsException; the exception
    // itself carries no text.
    if (!feedback.isEmpty()) {
      Log.d(TAG, feedback);
      Log.logCrashlyticsException(new NegativeFeedbackException());
    }
  }
}
