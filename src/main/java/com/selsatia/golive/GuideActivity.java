/*
 * Hosts the main guide screen: on first creation it puts a phone or tablet guide fragment into the
 * container, and `showFragment` later swaps in the TV guide or popular events, or goes back to
 * that guide. On TV dongles, key events are routed to the dpad navigation of whichever fragment
 * the container shows. A `Handler` runs a self-rescheduling EPG caching task from `onCreate` until
 * `onDestroy`, with the delay taken from each loaded EPG's cache expiration. The menu listener is
 * attached in `onResume` and detached in `onPause`, and authentication errors end in `logout`.
 */
package com.selsatia.golive;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.dialog.AppInfoDialog;
import com.selsatia.golive.dialog.ErrorDialog;
import com.selsatia.golive.dialog.OnDialogExitListener;
import com.selsatia.golive.dialog.SettingsDialog;
import com.selsatia.golive.dialog.UserGuideDialog;
import com.selsatia.golive.dialog.connectedapps.ConnectedAppsDialog;
import com.selsatia.golive.dpad.StubDpadNavigation;
import com.selsatia.golive.fcm.GoLiveInstanceIDListenerService;
import com.selsatia.golive.fragment.BaseGuideFragment;
import com.selsatia.golive.fragment.Focusable;
import com.selsatia.golive.fragment.GoToFullscreenControl;
import com.selsatia.golive.fragment.PhoneGuideFragment;
import com.selsatia.golive.fragment.TabletGuideFragment;
import com.selsatia.golive.fragment.events.PopularEventsFragment;
import com.selsatia.golive.fragment.events.SearchEventsFragment;
import com.selsatia.golive.fragment.tvguide.TvGuideFragment;
import com.selsatia.golive.loader.EpgLoader;
import com.selsatia.golive.loader.LoaderId;
import com.selsatia.golive.loader.LogoutAsyncTask;
import com.selsatia.golive.loader.callback.BaseLoaderCallback;
import com.selsatia.golive.loader.callback.CheckVersionInterface;
import com.selsatia.golive.loader.callback.LoaderResponseListener;
import com.selsatia.golive.model.Error.Codes;
import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.NotificationHelper;
import com.selsatia.golive.utils.PlayEventHelper;
import com.special.ResideMenu.ResideMenu;

/**
 * Back presses are resolved in this order: close the open menu (non-dongle), then the registered
 * `BackButtonHandler`, then open the menu on a dongle or fall back to default handling.
 */
public class GuideActivity extends BaseContentActivity implements CheckVersionInterface,
        OnMenuItemClickListener, UserGuideDialog.OnUserGuideHasBeenSeenListener,
        SettingsDialog.OnSettingsDialogErrorListener, OnDialogExitListener, OnAuthErrorHandler {
    /**
     * Set through `setBackButtonHandler`; `onBackPressed` asks it only when it is not closing an
     * open menu on a non-dongle device.
     */
    public interface BackButtonHandler {
        /**
         * Returns true if the back button has been handled and nothing else must be done.
         * If it returns false, the activity continues with its default back handling.
         */
        boolean handleBackButtonPressed();
    }

    private static final String TAG = GuideActivity.class.getName();

    /**
     * Tag of the phone or tablet guide fragment, so `addTvGuideFragment` and `showFragment` can
     * find it again while it is hidden behind another fragment.
     */
    private static final String TAG_GUIDE_FRAGMENT = BaseGuideFragment.class.getName();

    /**
     * Log tag shared by the key-event logging on dongles.
     */
    public static final String DPAD = "dpad";

    private MenuManager menuManager;
    /**
     * True only when the activity was created without saved state; `onStart` checks it so the
     * event-timer intent adds the TV guide once, not again after recreation.
     */
    private boolean isFirstLaunch;

    /**
     * Null means back presses skip straight to the menu or default handling.
     */
    private BackButtonHandler backButtonHandler = null;

    private ViewGroup fragmentContainer;

    /**
     * On dongles, focus is kept out of the container while the menu is open so the dpad drives the
     * menu, and is let back in on close.
     */
    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
        @Override
        public void openMenu() {
            if (App.isTvDongle()) {
                fragmentContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
        }
        @Override
        public void closeMenu() {
            if (App.isTvDongle()) {
                fragmentContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                // The settings dialog is looked up first because, when shown, it sits above the
                // container fragment and should receive focus.
                Fragment tvGuide = getSupportFragmentManager().findFragmentByTag(SettingsDialog.class.getSimpleName());
                if (tvGuide == null) {
                    tvGuide = getSupportFragmentManager().findFragmentById(R.id.container);
                }
                // Fragments that are not `Focusable` get no explicit focus request; the container
                // only stops blocking its descendants.
                if (tvGuide instanceof Focusable) {
                    ((Focusable) tvGuide).requestFocus();
                }
            }
        }
    };
    /**
     * Set in `onResume`; `changeScreenOrientation` ignores rotations that arrive within one second
     * of it.
     */
    private long onResumeTime;
    /**
     * Created only on dongles; the key handlers use it only after their own dongle check, so it is
     * not reached while null.
     */
    private StubDpadNavigation stubDpadNavigation;

    /**
     * Minutes-to-milliseconds factors for `postDelayed`, e.g. 15 min × 60 × 1000 = 900000 ms.
     */
    private final long SECONDS_IN_MINUTE = 60;
    private final long MILLIS_IN_SECOND = 1000;
    /**
     * Bound to the looper of the thread constructing the activity, so `cacheEpgTask` and its
     * reposts run there.
     */
    private Handler handler = new Handler();
    /**
     * Each run restarts the EPG loader under a fixed id, replacing any earlier one. On success it
     * reposts itself after the EPG's cache expiration. On failure it only logs, so caching stops
     * until `setUpdateEpgCacheTimer` or a new `onCreate` posts it again.
     */
    private Runnable cacheEpgTask = new Runnable() {
        @Override
        public void run() {
            getSupportLoaderManager().restartLoader(LoaderId.EPG_LOADER_ID, null,
                    new BaseLoaderCallback<>(new EpgLoader(
                            getApplicationContext(), 0, 20, true),
                            new LoaderResponseListener<Epg>() {
                                @Override
                                public void onSuccess(Epg epg) {
                                    Log.d(TAG, "EPG cached");
                                    // The long constants make the product long, e.g. an expiration
                                    // of 30 min gives 60 × 1000 × 30 = 1800000 ms.
                                    handler.postDelayed(cacheEpgTask, SECONDS_IN_MINUTE * MILLIS_IN_SECOND
                                            * epg.getCacheExpirationTimeMins()
                                    );
                                    // The loader is destroyed after both outcomes so the next run
                                    // starts a fresh load rather than reusing this one.
                                    destroyLoader();
                                }

                                @Override
                                public void onFailed(Codes code) {
                                    Log.e(TAG, "EPG caching is failed in background");
                                    destroyLoader();
                                }
                            }));
        }

        private void destroyLoader() {
            if (getSupportLoaderManager() != null) {
                getSupportLoaderManager().destroyLoader(LoaderId.EPG_LOADER_ID);
            }
        }
    };
    /**
     * Set in `onStart` when the TV guide is restored, and consumed in the following `onResume` to
     * show the pending channel error at most once.
     */
    private boolean isTvGuideRestoredOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        menuManager = new MenuManager(this);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        fragmentContainer = (ViewGroup) findViewById(R.id.container);
        // Without saved state this is a first creation. After recreation the FragmentManager
        // restores the container's fragments itself, so adding them again would duplicate them.
        if (savedInstanceState == null) {
            isFirstLaunch = true;
            addFragments();
        } else {
            isFirstLaunch = false;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (App.isTvDongle()) {
            stubDpadNavigation = new StubDpadNavigation(this);
        }
        // The first caching run is queued immediately; later runs come from its own reposts or
        // from `setUpdateEpgCacheTimer`.
        handler.post(cacheEpgTask);
        new NotificationHelper(this).registerChannels();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips TV guide restoration when the base activity has flagged that it will be recreated.
        if (isNeedToRecreateActivity){
            Log.d(TAG, "onStart: Need to recreate activity!");
            return;
        }

        //Check for restoration if tvGuide is opened
        if(Settings.getInstance(this).isShouldTvGuideRestoredOnBackClick()){
            Log.d(TAG,"onStart() Restoring tv Guide");
            // The one-shot flag is cleared before the fragment is added, so a later start does not
            // restore the guide again.
            Settings.getInstance(this).setShouldTvGuideRestoredOnBackClick(false);
            addTvGuideFragment(null);
            isTvGuideRestoredOnResume = true;
        }

        // Only on a first launch; the intent extras become the TV guide arguments, with the
        // event-timer dialog flag added.
        if(isFirstLaunch && PlayEventHelper.isShowTvGuideWithEventTimerIntent(getIntent())){
            Bundle arguments = getIntent().getExtras();
            arguments.putBoolean("KEY_ARG_IS_SHOW_EVENT_DIALOG_TIMER", true);
            addTvGuideFragment(arguments);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() called");

        onResumeTime = System.currentTimeMillis();

        // Orientation tracking is only for phones, since `changeScreenOrientation` acts on phones
        // alone.
        if(getResources().getBoolean(R.bool.device_is_phone) && !App.isTvDongle())
            registerOrientationListener();
        if (isNeedToRecreateActivity){
            Log.d(TAG, "onResume: Need to recreate activity!");
            return;
        }

        checkAndStartCheckVersionLoader(this);


        //Show error if  tv Guide restored
        if(isTvGuideRestoredOnResume){
            isTvGuideRestoredOnResume = false;
            if (Settings.getInstance(this).isShouldTvGuideShowError()){
                Settings.getInstance(this).setShouldTvGuideShowError(false);
                errorHandlerMsg.sendErrorMessage(Codes.CHANNEL_NO_LONGER_AVAILABLE);
            }
        }

        // Paired with the removal in `onPause`, so the menu listener is attached only while the
        // activity is resumed.
        menuManager.addMenuListener(menuListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause() called");

        menuManager.removeMenuListener(menuListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop() called");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() called");
        // Removes a queued caching run; a run whose loader is still working can still repost
        // itself when the loader succeeds.
        handler.removeCallbacks(cacheEpgTask);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (App.isTvDongle()) {
            Log.d(DPAD, "dispatchKeyEvent. event = " + event);
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof TvGuideFragment
                        && fragment.getChildFragmentManager().findFragmentById(R.id.search_wrap) instanceof SearchEventsFragment
                        && ((SearchEventsFragment) fragment.getChildFragmentManager().findFragmentById(R.id.search_wrap)).onKeyDpadCenterUp()) {
                    return true;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof TvGuideFragment
                        && fragment.getChildFragmentManager().findFragmentById(R.id.search_wrap) instanceof SearchEventsFragment
                        && ((SearchEventsFragment) fragment.getChildFragmentManager().findFragmentById(R.id.search_wrap)).onKeyDpadBackPressed()) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!App.isTvDongle()) {
            return super.onKeyDown(keyCode, event);
        }

        Log.d(DPAD, "onKeyDown. keyCode = " + keyCode + ", event = " + event);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // An empty container swallows the key with false instead of using the default handling.
        if (fragment == null) {
            return false;
        }

        if (fragment instanceof PopularEventsFragment) {
            PopularEventsFragment popularEventsFragment = (PopularEventsFragment) fragment;
            if (popularEventsFragment.getDpadNavigation().processOnKeyDownEvent(keyCode, event)) {
                return true;
            }
        } else if (fragment instanceof TvGuideFragment) {
            TvGuideFragment tvGuideFragment = (TvGuideFragment) fragment;
            if (tvGuideFragment.getDpadNavigation().processOnKeyDownEvent(keyCode, event)) {
                return true;
            }
        } else if (fragment instanceof TabletGuideFragment) {
            TabletGuideFragment tabletGuideFragment = (TabletGuideFragment) fragment;
            if (tabletGuideFragment.isFullscreenMode()) {
                if (tabletGuideFragment.getFullscreenPlayerDpadNavigation().processOnKeyDownEvent(keyCode, event)) {
                    return true;
                }
            } else {
                if (tabletGuideFragment.getChannelListDpadNavigation().processOnKeyDownEvent(keyCode, event)) {
                    return true;
                }
            }
        } else {
            if (stubDpadNavigation.processOnKeyDownEvent(keyCode, event)) {
                return true;
            }
        }

        // A canceled back key (e.g. a long press that was aborted) is not treated as a back press.
        if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!App.isTvDongle()) {
            return super.onKeyUp(keyCode, event);
        }

        Log.d(DPAD, "onKeyUp. keyCode = " + keyCode + ", event = " + event);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            return false;
        }
        if (fragment instanceof TabletGuideFragment) {
            TabletGuideFragment tabletGuideFragment = (TabletGuideFragment) fragment;
            if (tabletGuideFragment.isFullscreenMode()) {
                if (tabletGuideFragment.getFullscreenPlayerDpadNavigation().processOnKeyUpEvent(keyCode, event)) {
                    return true;
                }
            } else {
                if (tabletGuideFragment.getChannelListDpadNavigation().processOnKeyUpEvent(keyCode, event)) {
                    return true;
                }
            }
        } else {
            if (stubDpadNavigation.processOnKeyUpEvent(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    /**
     * Drops any queued run before posting, so only one caching run is pending; e.g. 10 min → 10 ×
     * 60 × 1000 = 600000 ms.
     */
    public void setUpdateEpgCacheTimer(int cacheExpirationTimeMins) {
        Log.d(TAG, "#setUpdateEpgCacheTimer");

        handler.removeCallbacks(cacheEpgTask);
        handler.postDelayed(cacheEpgTask, cacheExpirationTimeMins * SECONDS_IN_MINUTE * MILLIS_IN_SECOND);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only delegates to the base dispatch.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void changeScreenOrientation(ScreenOrientation screenOrientation) {
        // User screen orientation rotation must be enabled
        if(android.provider.Settings.System.getInt(getContentResolver(),
                android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) != 1)
            return;

        // Do not restart during activity starting
        if(System.currentTimeMillis() - onResumeTime < 1 * MILLIS_IN_SECOND)
            return;

        // An open error dialog blocks the switch so fullscreen does not appear over it.
        FragmentManager fm = getSupportFragmentManager();
        if(fm.findFragmentByTag(ErrorDialog.TAG) != null)
            return;

        // not to push menu button automatically
        if(menuManager != null && menuManager.isOpen()) {
            return;
        }
        // not to push phone port fullscreen button in case tablet device portrait mode auto-orientation
        if(!App.getContext().getResources().getBoolean(R.bool.device_is_phone))
            return;

        Fragment fragment = fm.findFragmentById(R.id.container);
        // Both landscape directions count; the fragment decides itself how to enter fullscreen.
        if(screenOrientation == ScreenOrientation.LANDSCAPE
                || screenOrientation == ScreenOrientation.LANDSCAPE_REVERSE) {
            // screen-rotate to landscape
            if(fragment == null) {
                Log.e(TAG, "changeScreenOrientation() failed: FragmentById(R.id.container) is null");
                return;
            }

            if(fragment instanceof GoToFullscreenControl) {
                ((GoToFullscreenControl) fragment).gotoFullscreenByDeviceRotation();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On non-dongle devices an open menu takes the back press first, and the press is reported
        // to analytics.
        if (!App.isTvDongle() && menuManager != null && menuManager.isOpen()) {
            AnalyticsManager.getInstance().sendEvent("Menu - Exit", "device Back button");
            menuManager.closeMenu();
        } else {
            BackButtonHandler handler = getBackButtonHandler();
            if ( handler == null || !handler.handleBackButtonPressed()) {
                // On dongles back never leaves through default handling while the menu is closed;
                // it opens the menu instead, and only a back press with the menu already open
                // reaches `super.onBackPressed`.
                if (App.isTvDongle() && menuManager != null && !menuManager.isOpen()) {
                    menuManager.openMenu();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Topic subscriptions are dropped before the asynchronous logout starts.
     */
    public void logout() {
        GoLiveInstanceIDListenerService.unsubscribeTopics();
        new LogoutAsyncTask(this).execute();
    }

    @Override
    public void onMenuItemClick(MenuManager.MenuItem menuItem) {
        // A null item is ignored rather than reaching the switch, which would throw on null.
        if (menuItem == null) {
            return;
        }
        switch (menuItem) {
            case HOME:
                showFragment(BaseGuideFragment.class);
                break;
            case TV_GUIDE:
                showFragment(TvGuideFragment.class);
                break;
            case POPULAR:
                showFragment(PopularEventsFragment.class);
                break;
            case USER_GUIDE:
                showUserGuide(this);
                break;
            case SETTINGS:
                // This tag is the one `closeMenu` in the menu listener looks up to give the dialog
                // focus.
                SettingsDialog.newInstance().show(getSupportFragmentManager(), SettingsDialog.class.getSimpleName());
                break;
            case ABOUT:
                AppInfoDialog.newInstance().show(getSupportFragmentManager(), "app_info");
                break;
            case CONNECTED_APPS:
                ConnectedAppsDialog connectedAppsDialog = new ConnectedAppsDialog();
                connectedAppsDialog.show(getSupportFragmentManager(), ConnectedAppsDialog.TAG);
                break;
            case LOGOUT:
                logout();
                break;
        }
    }

    /**
     * The "user_guide" tag keeps a second dialog from opening while one is shown; a null listener
     * leaves the dialog without an external dismiss listener.
     */
    public void showUserGuide(UserGuideDialog.OnUserGuideHasBeenSeenListener listener) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("user_guide") == null) {
            UserGuideDialog userGuideDialog = UserGuideDialog.newInstance();
            if(listener != null)
                userGuideDialog.setExternalDismissListener(listener);
            userGuideDialog.show(fm, "user_guide");
        }
    }

    /**
     * Phones get the phone guide, while dongles and other devices get the tablet guide. It is
     * added under `TAG_GUIDE_FRAGMENT` and stays in the container for the activity's life, hidden
     * or shown.
     */
    private void addFragments() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container);
        if (fragment == null) {
            BaseGuideFragment guideFragment;
            if(getResources().getBoolean(R.bool.device_is_phone) && !App.isTvDongle())
                guideFragment = PhoneGuideFragment.newInstance();
            else
                guideFragment = TabletGuideFragment.newInstance();

            fm.beginTransaction()
                    .add(R.id.container, guideFragment, TAG_GUIDE_FRAGMENT)
                    .show(guideFragment)
                    .commit();
            // The guide fragment itself is passed as the dismiss listener. The user guide is never
            // shown automatically on dongles.
            if (!Settings.getInstance(getApplicationContext()).isUserGuideSeen() && !App.isTvDongle()) {
                showUserGuide(guideFragment);
            }
        } else {
            Log.e(TAG, "addFragments() failed: container has some fragment");
        }
    }

    /**
     * Hides the guide and adds a TV guide on top, tagged by its class name. Null arguments leave
     * the fragment without arguments.
     */
    private void addTvGuideFragment(@Nullable Bundle arguments){
        FragmentManager fm = getSupportFragmentManager();
        Fragment guideFragment = fm.findFragmentByTag(TAG_GUIDE_FRAGMENT);
        Fragment f = Fragment.instantiate(this,TvGuideFragment.class.getName());
        f.setArguments(arguments);
        fm.beginTransaction()
                .hide(guideFragment)
                .add(R.id.container, f, TvGuideFragment.class.getName())
                .commit();
    }

    /**
     * Ignored unless the base activity marks it active. Keeps at most the guide plus one other
     * fragment: the guide is hidden, never removed, while any other fragment is removed when
     * replaced. Asking for the class already shown only moves focus on dongles.
     */
    public void showFragment(Class<? extends Fragment> visibleFragmentClass) {
        if(!isActive) {
            Log.e(TAG, "#showFragment() triggered in not resume state");
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container);

        if (visibleFragmentClass.isInstance(fragment)) {
            if(App.isTvDongle() && fragment instanceof Focusable)
                ((Focusable)fragment).requestFocus();
            return;
        }

        // True for `BaseGuideFragment` itself (the HOME case and `onDialogExit`), meaning: remove
        // the current fragment and reveal the hidden guide.
        if (visibleFragmentClass.isAssignableFrom(BaseGuideFragment.class)) {
            Fragment guideFragment = fm.findFragmentByTag(TAG_GUIDE_FRAGMENT);
            if (guideFragment == null) {
                Log.e(TAG, "showGuideFragment() failed: guideFragment is null");
                return;
            }
            fm.beginTransaction().remove(fragment).show(guideFragment).commit();
        } else {
            Fragment f = Fragment.instantiate(this, visibleFragmentClass.getName());
            // The guide is only hidden so it keeps its state. Other fragments are removed so they
            // do not pile up in the container.
            if(fragment instanceof BaseGuideFragment)
                fm.beginTransaction().hide(fragment)
                        .add(R.id.container, f, visibleFragmentClass.getName())
                        .commit();
            else
                fm.beginTransaction().remove(fragment)
                        .add(R.id.container, f, visibleFragmentClass.getName())
                        .commit();
        }
    }

    @Override
    public void onUserGuideHasBeenSeen() {
    }

    @Override
    public void onSettingsDialogError(Codes error) {
        if(error == Codes.NOT_AUTHENTICATED) {
            onAuthError();
        } else if(errorHandlerMsg != null) {
            errorHandlerMsg.sendErrorMessage(error);
        }
    }

    @Override
    public void onDialogExit() {
        showFragment(BaseGuideFragment.class);
    }

    public BackButtonHandler getBackButtonHandler() {
        return backButtonHandler;
    }

    public void setBackButtonHandler(BackButtonHandler backButtonHandler) {
        this.backButtonHandler = backButtonHandler;
    }

    @Override
    public void onAuthError() {
        logout();
    }
}
