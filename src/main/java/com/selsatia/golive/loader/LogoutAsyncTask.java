/*
 * Logs the user out: on the UI thread it shows a centered progress spinner, disconnects casting
 * and destroys the player, then sends the data layer's logout with this device's id on a
 * background thread. Afterwards it hides the spinner, finishes the current activity and opens the
 * login screen as the root of a new task. A failed logout request is only logged, so the user
 * still reaches the login screen.
 */
package com.selsatia.golive.loader;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.selsatia.golive.LoginActivity;
import com.selsatia.golive.R;
import com.selsatia.golive.cast.CastManager;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.player.PlayerFactory;
import com.selsatia.golive.player.PlayerHolder;
import com.selsatia.golive.utils.Log;

public class LogoutAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = LogoutAsyncTask.class.getName();
    private final DataManager dataManager;
    /**
     * Stays empty when no activity is given, since the id is read only from a non-null activity.
     */
    private String deviceId = "";
    private ProgressBar progressBar;
    private final Activity activity;

    public LogoutAsyncTask(Activity activity) {
        this.dataManager = DataManager.getInstance(activity);
        this.activity = activity;
        if (this.activity != null) {
            deviceId = PlayerFactory.getDeviceId(this.activity);
            View decorView = this.activity.findViewById(android.R.id.content).getRootView();
            ViewGroup container = (ViewGroup) decorView;
            // The spinner is inflated from its own layout and then detached from that wrapper
            // below, because a view that still has a parent cannot be added to another container.
            ViewGroup progressBarContainer = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.progress_bar, null, false);
            progressBar = (ProgressBar) progressBarContainer.findViewById(R.id.progress_bar);
            progressBarContainer.removeView(progressBar);
            progressBar.setVisibility(View.GONE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            // Added to the window's root view, centered, and kept hidden until the task starts.
            container.addView(progressBar, layoutParams);
        }
        else {
            Log.e(TAG, "logout failed: this.activity is null");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressBar.setVisibility(View.VISIBLE);
        // Casting and playback are torn down on the UI thread before the background logout request
        // begins.
        CastManager.getInstance(activity).disconnect();
        PlayerHolder.destroyPlayer();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // A LoadDataException is reported and swallowed, so the task always goes on to
            // transferToLogin.
            dataManager.logout(deviceId);
        } catch (LoadDataException e) {
            Log.logCrashlyticsException(e);
            Log.e(TAG, "dataManager.logout() failed; e = ", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        progressBar.setVisibility(View.GONE);
        transferToLogin();
    }

    public void transferToLogin() {
        if (this.activity != null) {
            // Sets the slide animation used when this activity finishes and the login screen
            // opens.
            this.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            this.activity.finish();

            Intent loginIntent = new Intent();
            // NEW_TASK with CLEAR_TASK clears the existing task, so back navigation cannot return
            // to screens from before logout.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            loginIntent.setClass(this.activity, LoginActivity.class);
            this.activity.startActivity(loginIntent);
        } else {
            Log.e(TAG, "transferToLogin() failed because activity is null");
        }
    }
}
