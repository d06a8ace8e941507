/*
 * Hosts the video surface, the subtitle overlay, the loading indicator and three control layouts
 * (compact, fullscreen and light) for a VideoPlayer, and passes user actions on to that player.
 * Each constructor binds the player to this view before it inflates and wires the layout. From
 * then on the player reports back through the VideoPlayerViewInterface methods with buffering,
 * pause, track lists, cues and program info. Most methods read the same shared state: the current
 * screenMode, the fullscreenControlsVisible flag and one Handler message that hides the fullscreen
 * controls five seconds after it is posted. Catchup channels and increasing start-over channels
 * also get a scrub-image manager, which is rebuilt on every program info update.
 */
package com.selsatia.golive.ui.player;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.MediaRouteButton;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsatia.client.integrationlayer.api.AudioTrack;
import com.selsatia.client.integrationlayer.api.SubtitleTrack;
import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.analytics.GAnalytics;
import com.selsatia.golive.cast.CastManager;
import com.selsatia.golive.data.FeatureConfig;
import com.selsatia.golive.loader.ChannelsInformationUpdateRequester;
import com.selsatia.golive.loader.ScrubLoader;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.model.StandalonePlayerProgramProgress;
import com.selsatia.golive.model.StartoverBehavior;
import com.selsatia.golive.player.AudioTracksController;
import com.selsatia.golive.player.SubtitlesController;
import com.selsatia.golive.player.VideoPlayer;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.PlayServicesUtil;
import com.selsatia.golive.utils.TimeFormat;
import com.selsatia.golive.utils.TimeManager;
import com.selsatia.golive.utils.animation.AnimateUtil;
import com.selsatia.golive.utils.animation.SimpleAnimatorListener;
import com.selsatia.golive.utils.scrub.BaseScrubManager;
import com.selsatia.golive.utils.scrub.CatchupScrubManager;
import com.selsatia.golive.utils.scrub.IncreasingDvrScrubManager;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * This class holds all the needed parts to responsibly play video and
 * control playing process depending on LiveMode of channel
 */
public class VideoPlayerView extends RelativeLayout implements VideoPlayerViewInterface, SurfaceHolder.Callback,
        View.OnClickListener, ChannelsInformationUpdateRequester, AnimateUtil.PlayBtnMoveListener,
        AnimateUtil.PlayBtnMoveController {

    /**
     * Every log line in this view uses the fully qualified class name as its tag.
     */
    private static final String TAG = VideoPlayerView.class.getName();
    /**
     * The only message code posted to handler. Several methods post it or remove it, and
     * VideoViewHandler consumes it to hide the fullscreen controls.
     */
    private final static int HIDE_FULLSCREEN_CONTROLS_WHAT = 1;

    /**
     * Comes from VideoPlayer.getInstance with the application context and is fetched again in
     * surfaceCreated. Nearly every public method here delegates to it.
     */
    private VideoPlayer player;
    /**
     * refreshSurfaceIfNeed can replace this with a new SurfaceView. getSurface and isSurfaceValid
     * always read through this field, so they follow the replacement.
     */
    private SurfaceView surfaceView;
    private ViewGroup surfaceWrap;
    /**
     * Holds the holder of the SurfaceView that was inflated first. It is not updated when
     * refreshSurfaceIfNeed swaps the view.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Receives text-only cues that createDefaultCues rebuilds, so its own default caption style
     * applies to them.
     */
    private SubtitleView subtitleView;

    /**
     * Optional. While it is null, sendPlayerComplete drops the value it receives.
     */
    private VideoPlayerView.ProgressListener progressListener;
    /**
     * The host is asked before a mode change and can refuse it by returning false. A null changer
     * counts as consent.
     */
    private ScreenModeChanger screenModeChanger;

    private TextView currentProgramStartTime;
    private TextView currentProgramTitle;
    private TextView currentProgramDescription;
    private TextView nextProgramStartTime;
    private TextView nextProgramTitle;
    private TextView nextProgramDescription;

    /**
     * Used in layout arithmetic. updateFullscreenControlsY subtracts its height, and
     * hideFullscreenControls slides it down by that height.
     */
    private View programInfoContainerFullscreen;
    private View subControlsContainerFullscreen;

    /**
     * Stays null until the first updateProgramsUiInformation call. After any call to
     * initScrubManager it is non-null, but it may be either subclass.
     */
    private BaseScrubManager scrubImageManager;
    private ScrubLoader scrubLoader;

    /**
     * Changes as soon as a show or hide starts. isFullscreenControlsVisible reads the container's
     * real visibility instead, and that only turns GONE when the fade-out ends.
     */
    private boolean fullscreenControlsVisible = false;
    /**
     * Starts as COMPACT. Only setLightScreenControlsMode enters LIGHT, and changeScreenMode never
     * moves the view out of LIGHT.
     */
    private ScreenMode screenMode = ScreenMode.COMPACT;
    /**
     * Set through setMaxSizes. displayHeight is the off-screen y the player menu slides from and
     * back to; while it is 0, the menu appears and disappears in place.
     */
    private int displayWidth;
    private int displayHeight;
    private TimeFormat timeFormat;

    private SeekBar progressFullscreen;
    private TextView playerTimeFull;
    private ImageView playFullscreen;
    private ImageView moveToFullscreenMode;
    private ImageView moveToCompactMode;
    private ImageView moveToFullscreenModeLight;
    private ImageView btnPlayerMenu;
    private View controlsContainerFullscreen;
    private View controlsContainerCompact;
    private View playerMenuContainer;
    private View playerMenuOuter;

    private final PlayerMenuManager playerMenuManager = new PlayerMenuManager(this);

    private LinearLayout scrubberBar;
    private RelativeLayout scrubberBarWnd;

    private View loadingView;
    /**
     * A value of -1 means no ratio is known yet. maybeCorrectAspectRatio does nothing while the
     * ratio is not positive.
     */
    private float videoRatio = -1;
    /**
     * Created in a field initializer, so it exists before any constructor body runs init.
     */
    private Handler handler = new VideoViewHandler(this);
    /**
     * A static class that holds an explicit reference to the view. It acts only on
     * HIDE_FULLSCREEN_CONTROLS_WHAT and ignores every other message.
     */
    private static class VideoViewHandler extends Handler {
        private VideoPlayerView view;
        public VideoViewHandler(VideoPlayerView view) {
            this.view = view;
        }

        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            if (view != null && what == HIDE_FULLSCREEN_CONTROLS_WHAT) {
                view.checkDescriptionAndHideFullscreenControls();
            }
        }
    }
    //Cast
    private MediaRouteButton[] castButtons;

    public SeekBar getProgressFullscreen() {
        return progressFullscreen;
    }

    public LinearLayout getScrubberBar() {
        return scrubberBar;
    }

    public RelativeLayout getScrubberBarWnd() {
        return scrubberBarWnd;
    }

    public TextView getPlayerTimeFull() {
        return playerTimeFull;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    /**
     * Sets the loading state, then returns the fullscreen play button to translation 0 and full
     * opacity over 120 ms, whatever offset or fade it had before.
     */
    @Override
    public void onPlayerBufferingChanged(boolean isBuffering) {
        showLoading(isBuffering);
        if (playFullscreen != null) {
            playFullscreen.clearAnimation();
            playFullscreen.animate().translationX(0).alpha(1).setDuration(120).start();
        }
    }

    @Override
    public void onPlayerPrepared() {
        // showLoading(true) disables this button. Once the player is prepared, it is enabled here
        // even if loading has not been turned off yet.
        playFullscreen.setEnabled(true);
    }

    @Override
    public void onPlayerPaused() {
        showLoading(false);
        setImageResourcePaused();
    }

    /**
     * BASIC channels show a stop icon and all other channels a pause icon. The content description
     * becomes "started", and setImageResourcePaused sets "paused", so the description always
     * matches the icon shown.
     */
    @Override
    public void setImageResourcePlaying() {
        playFullscreen.setContentDescription("started");
        if (getChannel() != null && getChannel().getLiveMode() == LiveMode.BASIC) {
            playFullscreen.setImageResource(R.drawable.btn_stop);
        } else {
            playFullscreen.setImageResource(R.drawable.btn_pause);
        }
    }

    public VideoPlayer.PlayerErrorListener getErrorListener() {
        return player.getErrorListener();
    }

    public void setErrorListener(VideoPlayer.PlayerErrorListener errorListener) {
        player.setErrorListener(errorListener);
    }

    @Override
    public void setSubtitles(@NonNull List<Cue> cues) {
        final List<Cue> defaultCues = createDefaultCues(cues);
        subtitleView.setCues(defaultCues);
    }

    /**
     * Copies only the text of each cue, which drops its position and styling, so SubtitleView lays
     * every cue out with its defaults. Null cues and cues without text are skipped: three cues
     * with one null give two.
     */
    private List<Cue> createDefaultCues(final List<Cue> cues) {
        final List<Cue> result = new ArrayList<>(cues.size());
        for (final Cue cue : cues) {
            if (cue == null || cue.text == null) {
                continue;
            }
            final String text = cue.text.toString();
            result.add(new Cue(text));
        }
        return result;
    }

    @Override
    @NonNull
    public MediaRouteButton[] getCastPlayerButtons() {
        // Filled by initCastButtons during init. It holds one entry per id that was passed.
        return castButtons;
    }

    @Override
    public Surface getSurface() {
        return surfaceView.getHolder().getSurface();
    }

    @Override
    public boolean isSurfaceValid() {
        // The surface counts as valid only when the holder returns a non-null surface that also
        // reports isValid. clearSurface returns early otherwise.
        return surfaceView.getHolder().getSurface() != null
                && surfaceView.getHolder().getSurface().isValid();
    }

    public boolean isInErrorMode() {
        return player.isInErrorMode();
    }

    @Override
    public void setVideoRatio(float videoRatio) {
        // Stores the ratio and corrects the layout straight away with the view's current size.
        // surfaceCreated and surfaceChanged apply it again later with the surface's own size.
        this.videoRatio = videoRatio;
        if (surfaceView != null) {
            maybeCorrectAspectRatio(surfaceView.getWidth(), surfaceView.getHeight());
        }
    }

    /**
     * Wraps player.isPlaying. showFullscreenControls uses it to decide whether to start the
     * auto-hide timer.
     */
    public boolean isPlayerPlayingOrPreparing() {
        return player.isPlaying();
    }

    public long getEventCurrentTime() {
        return player.getEventCurrentTime();
    }

    public long getPositionInDvr() {
        return player.getPositionInDvr();
    }

    public long getProgressTime() {
        return player.getProgressTime();
    }

    public interface ProgressListener {
        void onCompleted(int percent);
    }

    public interface ScreenModeChanger {
        boolean changeScreenMode(ScreenMode mode);
    }

    /**
     * All three constructors call initPlayer before init, because init already uses player
     * (clearSurface, isBuffering, initCast).
     */
    public VideoPlayerView(Context context) {
        super(context);
        initPlayer();
        init(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlayer();
        init(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPlayer();
        init(context);
    }

    /**
     * Public because surfaceCreated calls it again, which fetches the instance and binds it to
     * this view a second time.
     */
    public void initPlayer() {
        player = VideoPlayer.getInstance(App.getContext());
        player.setView(this);
    }

    /**
     * Inflates ui_video_view into this layout, looks up every control, attaches listeners and then
     * matches the loading state, the play icon and the menu to the player's current state.
     */
    private void init(Context context) {
        View view = inflate(context, R.layout.ui_video_view, this);
        Log.d(TAG, "init(..) called");
        setClickable(false);
        setFocusable(true);
        timeFormat = new TimeFormat(context);

        loadingView = view.findViewById(R.id.player_loading);
        // Runs before the surface callback is registered, on whatever surface the player currently
        // holds.
        player.clearSurface();
        surfaceWrap = (ViewGroup) view.findViewById(R.id.player_surface_wrap);
        surfaceView = (SurfaceView) view.findViewById(R.id.player_surface_view);
        // A secure SurfaceView keeps its content out of screenshots and off non-secure displays.
        // refreshSurfaceIfNeed sets the same flag on its replacement.
        surfaceView.setSecure(true);
        surfaceHolder = surfaceView.getHolder();
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(this);
            // A permanent listener. After every layout pass it resizes the holder from the layout
            // and moves the fullscreen controls and loading view to the new centre.
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    surfaceHolder.setSizeFromLayout();
                    updateFullscreenControlsY(v.getHeight());
                }
            });
        }
        subtitleView = (SubtitleView) findViewById(R.id.subtitle_view);
        configureSubtitleView();

        // Play on Chromecast devices
        initCastButtons(R.id.btn_player_cast);

        controlsContainerCompact = findViewById(R.id.player_controls_compact);

        controlsContainerFullscreen = findViewById(R.id.player_controls_fullscreen);
        programInfoContainerFullscreen = findViewById(R.id.player_program_info_fullscreen);
        // A one-shot listener. It positions the fullscreen controls after the first layout and
        // then removes itself.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                updateFullscreenControlsY(v.getHeight());
            }
        });

        // A click toggles play state. The AnimateUtil touch listener gets this view in both of its
        // roles, so it calls onMoveLeft and onMoveRight and asks couldMoveLeft and couldMoveRight.
        playFullscreen = (ImageView) view.findViewById(R.id.player_play_fullscreen);
        playFullscreen.setOnClickListener(this);
        AnimateUtil.PlayFullTouchListener listener = new AnimateUtil.PlayFullTouchListener(this, this);
        playFullscreen.setOnTouchListener(listener);

        moveToFullscreenMode = (ImageView) view.findViewById(R.id.move_to_fullscreen);
        moveToFullscreenMode.setOnClickListener(this);
        moveToCompactMode = (ImageView) view.findViewById(R.id.player_compact);
        moveToCompactMode.setOnClickListener(this);

        moveToFullscreenModeLight = (ImageView) view.findViewById(R.id.player_fullscreen_light);
        moveToFullscreenModeLight.setOnClickListener(this);

        // On TV dongles the compact button is hidden, the cast buttons are hidden in
        // initCastButtons, and focus listeners are installed in initControlsFocusChangeListener.
        if (App.isTvDongle()) {
            // hide compact mode btn
            moveToCompactMode.setVisibility(GONE);
        }

        btnPlayerMenu = (ImageView) view.findViewById(R.id.btn_player_menu);
        btnPlayerMenu.setOnClickListener(this);

        progressFullscreen = (SeekBar) view.findViewById(R.id.program_progress_fullscreen);
        // Removes the SeekBar's default padding so the bar spans the full width of its container.
        progressFullscreen.setPadding(0, 0, 0, 0);
        playerTimeFull = (TextView) view.findViewById(R.id.player_time_fullscreen);

        currentProgramStartTime = (TextView) view.findViewById(R.id.player_current_program_start_time);
        currentProgramTitle = (TextView) view.findViewById(R.id.player_current_program_title);
        currentProgramTitle.setOnClickListener(this);
        currentProgramDescription = (TextView) view.findViewById(R.id.player_current_program_description);
        currentProgramDescription.setOnClickListener(this);
        // Each description gets its own movement method. It makes the text scroll and records
        // whether a touch was a scroll, so onClick can ignore the tap that ends a scroll.
        currentProgramDescription.setMovementMethod(new CustomScrollingMovementMethod());
        nextProgramStartTime = (TextView) view.findViewById(R.id.player_next_program_start_time);
        nextProgramTitle = (TextView) view.findViewById(R.id.player_next_program_title);
        nextProgramTitle.setOnClickListener(this);
        nextProgramDescription = (TextView) view.findViewById(R.id.player_next_program_description);
        nextProgramDescription.setOnClickListener(this);
        nextProgramDescription.setMovementMethod(new CustomScrollingMovementMethod());

        playerMenuContainer = view.findViewById(R.id.player_menu_container);
        playerMenuOuter = view.findViewById(R.id.player_menu_outer);
        // A tap on the overlay outside the menu closes the menu; see the player_menu_outer case in
        // onClick.
        playerMenuOuter.setOnClickListener(this);
        playerMenuManager.initViews();

        scrubberBar = (LinearLayout) view.findViewById(R.id.player_scrubber_bar);
        scrubberBarWnd = (RelativeLayout) view.findViewById(R.id.player_scrubber_bar_wnd);

        subControlsContainerFullscreen = view.findViewById(R.id.player_buttons_container_fullscreen);
        // A one-shot listener. The button container can only be sized after the program info
        // container has its first layout, because initPositionOfFullscreenButtons reads child
        // bottoms.
        programInfoContainerFullscreen.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                initPositionOfFullscreenButtons();
            }
        });
        // The player may already be buffering when this view is created, so the indicator starts
        // in the player's current state.
        showLoading(player.isBuffering());

        player.initCast();
        // When a cast session is connected, the menu and play icon are left as inflated and the
        // player's controls manager is not refreshed here.
        if (!player.isCastConnected()) {
            updateViewControls();
        }
        initControlsFocusChangeListener();
    }

    /**
     * Shared by all TV controls. Losing focus restarts a pending auto-hide with a fresh five
     * seconds; gaining focus does nothing.
     */
    private final View.OnFocusChangeListener onControlsFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {return;}
            maybeSetHideFsControlsDelayedTask();
        }
    };

    /**
     * Does nothing off TV dongles, where focus changes do not move the hide timer.
     */
    private void initControlsFocusChangeListener() {
        if (!App.isTvDongle()) {return;}

        playFullscreen.setOnFocusChangeListener(onControlsFocusChangeListener);
        progressFullscreen.setOnFocusChangeListener(onControlsFocusChangeListener);
        currentProgramTitle.setOnFocusChangeListener(onControlsFocusChangeListener);
        nextProgramTitle.setOnFocusChangeListener(onControlsFocusChangeListener);
        currentProgramDescription.setOnFocusChangeListener(onControlsFocusChangeListener);
        nextProgramDescription.setOnFocusChangeListener(onControlsFocusChangeListener);
        btnPlayerMenu.setOnFocusChangeListener(onControlsFocusChangeListener);
    }

    public View getMoveToFsBtn() {
        return moveToFullscreenMode;
    }

    public View getMoveToFsBtnLight() {
        return moveToFullscreenModeLight;
    }

    public View getFsPlayBtn() {
        return playFullscreen;
    }

    public View getFsProgressBar() {
        return progressFullscreen;
    }

    /**
     * Paints the surface opaque black with a temporary EGL context. It initialises the default
     * display, picks an RGBA8888 ES2 config, creates a context and a window surface, clears and
     * swaps, then tears everything down in reverse order. It returns at once when the surface is
     * not valid.
     */
    public void clearSurface() {
        if (!isSurfaceValid()) {return;}
        Log.d(TAG, "#clearSurface()");
        Surface surface = surfaceView.getHolder().getSurface();
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        egl.eglInitialize(display, null);

        // Asks for 8 bits per colour and alpha channel and for an OpenGL ES 2 renderable config.
        int[] attribList = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE, 0,
                EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Requests a single config, and the first match is used as is.
        egl.eglChooseConfig(display, attribList, configs, configs.length, numConfigs);
        EGLConfig config = configs[0];
        int[] attrib_list = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // Client version 2 matches the GLES20 calls made below.
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
        int[] surfaceAttribs = {
                EGL10.EGL_NONE
        };
        EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, surface, surfaceAttribs);
        // Makes the context current on the calling thread so that the GLES20 clear calls below
        // draw into this window surface.
        egl.eglMakeCurrent(display, eglSurface, eglSurface, context);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The swap pushes the black frame to the screen. Destroying the EGL surface and releasing
        // the context afterwards disconnects EGL from the Android surface, so another producer can
        // attach to it.
        egl.eglSwapBuffers(display, eglSurface);
        egl.eglDestroySurface(display, eglSurface);
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);
    }

    /**
     * Takes any number of view ids and sizes the array to match. Each button gets the Play
     * Services touch check and is hidden when the cast feature is off or the app runs on a TV
     * dongle.
     */
    private void initCastButtons(Integer... ids) {
        castButtons = new MediaRouteButton[ids.length];
        int i = 0;
        for (Integer id : ids) {
            MediaRouteButton castButton = (MediaRouteButton) findViewById(id);
            castButton.setOnTouchListener(routeBtnOnTouchListener);
            if (!FeatureConfig.isFeatureCastEnabled() || App.isTvDongle()) {
                castButton.setVisibility(View.GONE);
            }
            castButtons[i] = castButton;
            i++;
        }
    }

    /**
     * Refreshes the audio and subtitle menu first, then the play or pause icon, then the player's
     * controls manager.
     */
    public void updateViewControls() {
        updatePlayerMenu();
        initPlayBtn();
        player.refreshControlsManager();
    }

    /**
     * Shows the play icon when the local player is paused, or when a cast session is connected and
     * the cast device is not playing. Otherwise it shows the playing icon. For example, a
     * connected cast that is playing while the local player is not paused shows the playing icon.
     */
    private void initPlayBtn() {
        if ((player.isCastConnected() && !CastManager.getInstance(getContext()).isPlayingState()) || player.isPaused()) {
            setImageResourcePaused();
        } else {
            setImageResourcePlaying();
        }
    }

    @Override
    public void onSubtitleTracksListChanged(List<SubtitleTrack> subtitleTracks) {
        playerMenuManager.onSubtitleTracksListChanged(subtitleTracks);
    }

    @Override
    public void onAudioTracksListChanged(List<AudioTrack> audioTracks) {
        playerMenuManager.onAudioTracksListChanged(audioTracks);
    }

    /**
     * Applies the default caption style and a text size equal to the default fraction times the
     * menu's scale factor. A factor of 1.5 gives one and a half times the default size.
     */
    private void configureSubtitleView() {
        CaptionStyleCompat captionStyle = CaptionStyleCompat.DEFAULT;
        float fontScale = playerMenuManager.getSubtitleScaleFactor();
        subtitleView.setStyle(captionStyle);
        subtitleView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * fontScale);
    }

    /**
     * Uses the same formula as configureSubtitleView. The argument is a multiplier of the default
     * fraction, not an absolute size.
     */
    public void updateSubtitleTextSize(float fontSize) {
        float fontScale = fontSize;
        subtitleView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * fontScale);
    }

    /**
     * Looks the cast screen up on each call. Hiding it resets the label to the default device name
     * before the screen is set to GONE.
     */
    @Override
    public void showCastScreen(boolean show) {
        LinearLayout castScreen = (LinearLayout) findViewById(R.id.cast_screen);
        if (show) {
            castScreen.setVisibility(View.VISIBLE);
            setCastName(player.getCastName());
        } else {
            setCastName(null);
            castScreen.setVisibility(View.GONE);
        }
    }

    /**
     * A null name falls back to the default device name string. The title resource is a format
     * template with one placeholder, which is filled with that name.
     */
    private void setCastName(String name) {
        if (name == null) {
            name = getResources().getString(R.string.cast_default_device_name);
        }
        String title = getResources().getString(R.string.cast_screen_title);
        title = String.format(title, name);
        TextView castTxt = (TextView) findViewById(R.id.cast_screen_text);
        castTxt.setText(title);
    }

    /**
     * Centres the controls in the space above the program info, then centres the loading view
     * inside the controls. For a 720 px view, 200 px info and 100 px controls: y = 520 / 2 - 50 =
     * 210. With a 60 px loading view: 210 + (100 - 60) / 2 = 230.
     */
    private void updateFullscreenControlsY(int viewHeight) {
        int y = (viewHeight - programInfoContainerFullscreen.getHeight()) / 2 - controlsContainerFullscreen.getHeight() / 2;
        controlsContainerFullscreen.setY(y);
        int loadingY = y + (controlsContainerFullscreen.getHeight() - loadingView.getHeight()) / 2;
        loadingView.setY(loadingY);
    }

    /**
     * Makes the button container as tall as the gap from the progress bar's bottom to the next
     * description's bottom. With bottoms of 400 and 600 it becomes 200 px.
     */
    public void initPositionOfFullscreenButtons() {
        ViewGroup.LayoutParams params = subControlsContainerFullscreen.getLayoutParams();
        params.height = nextProgramDescription.getBottom() - progressFullscreen.getBottom();
        subControlsContainerFullscreen.setLayoutParams(params);
    }

    /**
     * Resets the bar to 0 of 0 and disables it. initScrubManager does this when an increasing
     * start-over channel has no current program.
     */
    private void disableProgressBars() {
        progressFullscreen.setMax(0);
        progressFullscreen.setProgress(0);
        progressFullscreen.setEnabled(false);
    }

    public ScrubLoader getScrubLoader() {
        return scrubLoader;
    }

    public void setScrubLoader(ScrubLoader scrubLoader) {
        this.scrubLoader = scrubLoader;
    }

    /**
     * Only stored here. displayHeight places the player menu off screen, and displayWidth is
     * exposed through getDisplayWidth.
     */
    public void setMaxSizes(int width, int height) {
        this.displayWidth = width;
        this.displayHeight = height;
    }

    public void setScreenModeChanger(ScreenModeChanger screenModeChanger) {
        this.screenModeChanger = screenModeChanger;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The value passes unchanged to ProgressListener.onCompleted, or is dropped when no listener
     * is set.
     */
    @Override
    public void sendPlayerComplete(int time) {
        if (progressListener != null) {
            progressListener.onCompleted(time);
        }
    }

    private boolean isCatchupPlaying() {
        return player.isCatchupPlaying();
    }

    public Channel getChannel() {
        return player.getChannel();
    }

    public Program getProgram() {
        return player.getProgram();
    }

    public Channel getChannelFromExo() {
        return player.getChannelFromExo();
    }

    public Program getProgramFromExo() {
        return player.getProgramFromExo();
    }

    //inherit
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Binds the player to this view again before it hands over the holder. It then takes the
        // player's current ratio and corrects the height using the surface frame's size.
        Log.d(TAG, "surfaceCreated(..) called");
        initPlayer();
        player.surfaceCreated(holder);
        videoRatio = player.getVideoRatio();
        maybeCorrectAspectRatio(holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
    }

    /**
     * Cancels any correction still pending and posts a new one with the latest size, so only the
     * last of a burst of changes runs. Posting also delays the correction until the current layout
     * pass has finished.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        Log.d(TAG, "surfaceChanged(..) called");
        removeCallbacks(correctAspectRatioTask);
        correctAspectRatioTask = new Runnable() {
            @Override
            public void run() {
                maybeCorrectAspectRatio(width, height);
            }
        };
        post(correctAspectRatioTask);
    }

    /**
     * The most recently posted correction. It is kept only so the next surfaceChanged can remove
     * it.
     */
    private Runnable correctAspectRatioTask;
    /**
     * Detaches exactly this holder's surface from the player.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed(..) called");
        player.removeSurface(holder.getSurface());
    }

    /**
     * The target height is width divided by ratio. At width 1280 and ratio 1.7778 that gives 720:
     * a 720 px surface is left alone, any other height is set to 720 and the view is centred in
     * its parent. The width is never changed.
     */
    private void maybeCorrectAspectRatio(int width, int height) {
        if (videoRatio > 0 && (height != (int) (width / videoRatio))) {
            Log.d(TAG, String.format(Locale.US, "#maybeCorrectAspectRatio() called with width=%d, height=%d, ratio=%f", width, height, videoRatio));
            LayoutParams layoutParams = (LayoutParams) surfaceView.getLayoutParams();
            layoutParams.height = (int) (width / videoRatio);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(layoutParams);
        }
    }

    /**
     * From API 24 (N) on, replaces the SurfaceView with a new secure one at index 0 of the
     * wrapper, behind its other children, and registers this view for its callbacks. On older
     * versions it does nothing. surfaceHolder keeps the old holder.
     */
    @Override
    public void refreshSurfaceIfNeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "refreshSurfaceIfNeed() called");
            surfaceWrap.removeView(surfaceView);
            surfaceView = new SurfaceView(getContext());
            surfaceView.setSecure(true);
            surfaceWrap.addView(surfaceView, 0);
            surfaceView.getHolder().addCallback(this);
        }
    }

    public void releaseRetryingManager() {
        player.releaseRetryingManager();
    }

    public void activateRetryingMode() {
        Log.d(TAG, "#activateRetryingMode()");
        player.activateRetryingMode();
    }

    /**
     * Scrub images are loaded when the manager exists and the channel is CATCHUP or has INCREASING
     * start-over behaviour. The player menu is refreshed every time, even for a null channel.
     */
    @Override
    public void initUiAfterPrepared(Channel channel) {
        if (channel != null && scrubImageManager != null) {
            LiveMode liveMode = channel.getLiveMode();
            if (liveMode == LiveMode.CATCHUP || channel.getStartoverBehavior() == StartoverBehavior.INCREASING) {
                scrubImageManager.loadScrubImages();
            }
        }
        updatePlayerMenu();
    }

    @Override
    public void setImageResourcePaused() {
        playFullscreen.setContentDescription("paused");
        playFullscreen.setImageResource(R.drawable.btn_play);
    }

    public boolean isPaused() {
        return player.isPaused();
    }

    public void setChannelsUpdater(ChannelsInformationUpdateRequester channelsUpdater) {
        player.setChannelsUpdater(channelsUpdater);
    }

    @Override
    public void requestChannelsUpdate(boolean isComplete) {
        player.requestChannelsUpdate(isComplete);
    }

    public void updateChannel(Channel channel) {
        player.updateChannel(channel);
    }

    /**
     * The one-argument overload passes false for maybeForceStartCurrentProgram.
     */
    public void maybeChangeChannel(Channel channel, boolean maybeForceStartCurrentProgram) {
        player.maybeChangeChannel(channel, maybeForceStartCurrentProgram);
    }

    public void maybeChangeChannel(Channel channel) {
        player.maybeChangeChannel(channel, false);
    }

    /**
     * A null progress asks the player for the live position.
     */
    public void playLive(Channel channel) {
        play(channel, null);
    }

    public void play(Channel channel, StandalonePlayerProgramProgress progress) {
        player.play(channel, progress);
    }

    public void stopPlayer() {
        player.stopPlayer();
    }

    public void destroyPlayer() {
        player.destroyPlayer();
    }

    /**
     * Only acts in fullscreen. If the controls are visible, the pending hide is cancelled; if not,
     * they are shown without a timer. Either way the controls stay on screen with no hide
     * scheduled while paused.
     */
    @Override
    public void pauseView() {
        Log.d(TAG, "#pauseView() called");
        if (screenMode == ScreenMode.FULLSCREEN) {
            if (fullscreenControlsVisible) {
                keepShowingFullscreenControls();
            } else {
                showFullscreenControls(false);
            }
        }
    }

    /**
     * Stops scrub image loading, clears the scrubber bar and removes the progress bar's touch
     * listener. Channel and program texts are left as they are.
     */
    @Override
    public void stopView() {
        Log.d(TAG, "#stopView() called");
        if (getScrubLoader() != null) {
            getScrubLoader().stopScrubLoading();
        }
        if (scrubImageManager != null) {
            scrubImageManager.clearScrubberBar();
        }

        // Disable progress touch
        progressFullscreen.setOnTouchListener(null);
    }

    /**
     * Unbinds the player from this view first, then runs the same teardown as stopView.
     */
    @Override
    public void stopAndUnbindView() {
        Log.d(TAG, "#stopAndUnbindView() called");
        player.unbindView();

        stopView();
    }

    /**
     * While loading, the play button and progress bar are disabled. Turning loading off enables
     * both.
     */
    @Override
    public void showLoading(boolean isLoading) {
        setUiControlsEnabled(!isLoading);
        if (isLoading) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    private void setUiControlsEnabled(boolean enabled) {
        playFullscreen.setEnabled(enabled);
        progressFullscreen.setEnabled(enabled);
    }

    /**
     * Rebuilds the scrub manager before it fills the texts. The next start time is always the
     * current program's stop. Without a next program, the next title is filled from a template
     * with the current title. Without any program, a placeholder title is shown and every other
     * field is cleared. Content descriptions hold start and stop times as epoch milliseconds.
     */
    @Override
    public void updateProgramsUiInformation(Channel channel, final Program program, Program nextProgram) {
        Log.d(TAG, "VideoPlayerView updateProgramsUiInformation");
        initScrubManager(channel, program);
        if (program != null) {
            //currentProgramStartTime
            currentProgramStartTime.setText(timeFormat.format(program.getStart()));
            currentProgramStartTime.setContentDescription(Long.toString(program.getStart().getTime()));
            //currentProgramTitle
            currentProgramTitle.setText(program.getTitle());
            //currentProgramDescription
            currentProgramDescription.setText(program.getDescription());
            //nextProgramStartTime
            if (nextProgram != null) {
                nextProgramStartTime.setText(timeFormat.format(program.getStop()));
                nextProgramStartTime.setContentDescription(Long.toString(program.getStop().getTime()));

                //nextProgramTitle
                nextProgramTitle.setText(nextProgram.getTitle());
                //nextProgramDescription
                nextProgramDescription.setText(nextProgram.getDescription());
            } else {
                nextProgramStartTime.setText(timeFormat.format(program.getStop()));
                nextProgramStartTime.setContentDescription(Long.toString(program.getStop().getTime()));

                //nextProgramTitle
                String templateMessage = getContext().getString(R.string.channel_has_not_next_program);
                nextProgramTitle.setText(String.format(templateMessage, program.getTitle()));
                //nextProgramDescription
                nextProgramDescription.setText(null);
            }
        } else {
            //currentProgramStartTime
            currentProgramStartTime.setText(null);
            //currentProgramTitle
            currentProgramTitle.setText(getContext().getString(R.string.channel_has_not_programs));
            //currentProgramDescription
            currentProgramDescription.setText(null);
            //nextProgramStartTime
            nextProgramStartTime.setText(null);
            //nextProgramTitle
            nextProgramTitle.setText(null);
            //nextProgramDescription
            nextProgramDescription.setText(null);
        }
        setUpChannelTypeUi(channel);
    }

    /**
     * Makes every optional field visible first, so hiding done for an earlier channel does not
     * carry over. A null channel logs and leaves them all visible.
     */
    private void setUpChannelTypeUi(Channel channel) {
        playFullscreen.setVisibility(View.VISIBLE);
        currentProgramStartTime.setVisibility(View.VISIBLE);
        nextProgramStartTime.setVisibility(View.VISIBLE);
        nextProgramTitle.setVisibility(View.VISIBLE);
        nextProgramDescription.setVisibility(View.VISIBLE);
        if (channel == null) {
            Log.e(TAG, "#setUpChannelTypeUi(channel) failed: channel is null");
            return;
        }
        LiveMode liveMode = channel.getLiveMode();
        // Catchup channels and constant start-over channels hide start times and next-program
        // fields. Down-focus from the current title then goes straight to the menu button and
        // up-focus comes back, skipping the hidden views.
        if (liveMode == LiveMode.CATCHUP ||
                (liveMode == LiveMode.STARTOVER && channel.getStartoverBehavior() == StartoverBehavior.CONSTANT)) {
            currentProgramStartTime.setVisibility(View.INVISIBLE);
            nextProgramStartTime.setVisibility(View.INVISIBLE);
            nextProgramTitle.setVisibility(View.INVISIBLE);
            nextProgramDescription.setVisibility(View.INVISIBLE);

            //FOCUS TRANSITION
            currentProgramTitle.setNextFocusDownId(R.id.btn_player_menu);
            btnPlayerMenu.setNextFocusUpId(R.id.player_current_program_title);
        } else if (liveMode == LiveMode.BASIC) {
            // BASIC channels have no position to show, so the time label is blanked.
            playerTimeFull.setText("");
        }
    }

    /**
     * Stops the old manager's loading, then picks one by mode. CATCHUP gets a CatchupScrubManager.
     * Increasing start-over gets an IncreasingDvrScrubManager, whose bar is set up when a program
     * exists and otherwise disabled. Every other case, a null channel included, shows no scrub.
     */
    private void initScrubManager(Channel channel, Program program) {
        boolean showScrub = true;

        if (scrubImageManager != null) {
            scrubImageManager.stopScrubLoading();
        }

        if (channel != null) {
            //init scrub manager
            if (channel.getLiveMode() == LiveMode.CATCHUP) {
                scrubImageManager = new CatchupScrubManager(this);
                scrubImageManager.initScrubberBar(channel, program);
            } else if (channel.getLiveMode() == LiveMode.STARTOVER
                    && channel.getStartoverBehavior() == StartoverBehavior.INCREASING) {
                scrubImageManager = new IncreasingDvrScrubManager(this);
                if (program != null) {
                    scrubImageManager.initScrubberBar(channel, program);
                } else {
                    disableProgressBars();
                    showScrub = false;
                }
            } else {
                showScrub = false;
            }
        } else {
            Log.e(TAG, "initScrubManager failed: channel is null");
            showScrub = false;
        }

        // When nothing should be shown, the existing manager is kept (or an
        // IncreasingDvrScrubManager is created if there is none) and its bar is cleared. This is
        // why scrubImageManager is non-null after this method.
        if (!showScrub) {
            if (scrubImageManager == null) {
                scrubImageManager = new IncreasingDvrScrubManager(this);
            }
            scrubImageManager.clearScrubberBar();
        }
    }

    /**
     * Synchronized on this view; the actual toggling happens in the player.
     */
    @Override
    public synchronized void togglePlayState() {
        player.togglePlayState();
    }

    /**
     * Enters LIGHT mode, hides all three control containers and shows only the light fullscreen
     * button. Later calls to changeScreenMode still consult the host, but screenMode stays LIGHT.
     */
    @Override
    public void setLightScreenControlsMode() {
        screenMode = ScreenMode.LIGHT;
        fullscreenControlsVisible = false;

        controlsContainerFullscreen.setVisibility(View.GONE);
        programInfoContainerFullscreen.setVisibility(View.GONE);
        controlsContainerCompact.setVisibility(View.GONE);
        moveToFullscreenModeLight.setVisibility(VISIBLE);
    }

    /**
     * Does nothing unless the view is in fullscreen mode.
     */
    @Override
    public void maybeShowFullscreenControls(boolean withTimer) {
        if (screenMode == ScreenMode.FULLSCREEN) {
            showFullscreenControls(withTimer);
        }
    }

    /**
     * Also limited to fullscreen. Showing through this path always starts the auto-hide timer.
     */
    @Override
    public void toggleFullscreenControls() {
        if (screenMode != ScreenMode.FULLSCREEN) {return;}
        if (fullscreenControlsVisible) {
            hideFullscreenControls();
        } else {
            showFullscreenControls(true);
        }
    }

    /**
     * Picks the catchup or the regular analytics label, then seeks to the start of the range with
     * progress 0.
     */
    @Override
    public void onMoveLeft() {
        if (isCatchupPlaying()) {
            AnalyticsManager.getInstance().sendEvent("Catchup Full screen - Playback",
                    "Swipe button to the event start");
        } else {
            AnalyticsManager.getInstance().sendEvent("Full screen - Playback",
                    "Swipe button to the event start");
        }
        setProgress(0);
    }

    /**
     * CONSTANT and VOD behaviours always jump to progress 1.0. INCREASING jumps there only while
     * the current program is airing at the normalized time. Everything else falls through to
     * playLive on the current channel: catchup channels, other behaviours, a null program and a
     * null channel.
     */
    @Override
    public void onMoveRight() {
        // Invoke the analytics method for playback tracker: onPlaybackSeek
        GAnalytics.getInstance().onPlaybackSeek();
        if (getChannel() != null) {
            if (!isCatchupPlaying()) {
                AnalyticsManager.getInstance().sendEvent("Full screen - Playback",
                        "Swipe button to live point");
            }
            if (getChannel().getLiveMode() != LiveMode.CATCHUP) {
                switch (getChannel().getStartoverBehavior()) {
                    case INCREASING:
                        if (getProgram() != null && getProgram().isShowInTime(TimeManager.getInstance().getNormalizedTime())) {
                            setProgress(1.0);
                            return;
                        }
                        break;

                    case CONSTANT:
                    case VOD:
                        setProgress(1.0);
                        return;

                    default:
                        break;
                }
            } else {
                // move in catchup mode
                Log.e(TAG, "onMoveRight: channel is not LiveMode.STARTOVER");
            }
        }
        playLive(getChannel());
    }

    /**
     * True unless the channel is BASIC or catchup playback is on. A null channel allows the move.
     */
    @Override
    public boolean couldMoveRight() {
        // if not basic and in live
        return (getChannel() == null || getChannel().getLiveMode() != LiveMode.BASIC)
                && !isCatchupPlaying();
    }

    /**
     * Only BASIC channels block the move to the start; a null channel allows it.
     */
    @Override
    public boolean couldMoveLeft() {
        return getChannel() == null || getChannel().getLiveMode() != LiveMode.BASIC;
    }

    @Override
    public void rewindForward() {
        player.skipForward();
    }

    @Override
    public void rewindBack() {
        player.skipBack();
    }

    public void resetFastRewind() {
        player.resetFastRewind();
    }

    /**
     * A fraction of the available range: onMoveLeft passes 0 for the start and onMoveRight passes
     * 1.0 for the end.
     */
    @Override
    public void setProgress(double progress) {
        player.setProgress(progress);
    }

    @Override
    public void setPositionFromStart(long position) {
        player.setPositionFromStart(position);
    }

    /**
     * Outside fullscreen it returns false so the caller handles back. In fullscreen it always
     * consumes the press. An open menu that has finished sliding in (y at 0) is closed, and the
     * controls are hidden unless the player is paused. Otherwise the view returns to compact mode
     * with the host's consent.
     */
    @Override
    public boolean handleBackButtonPressed() {
        if (screenMode == ScreenMode.FULLSCREEN) {
            if (playerMenuContainer.getVisibility() == VISIBLE && playerMenuContainer.getY() == 0) {
                AnalyticsManager.getInstance().sendEvent("Sub-menu - Fullscreen - Open");
                hideFullscreenMenu();
                if (!isPaused()) {
                    hideFullscreenControls();
                }
            } else {
                AnalyticsManager.getInstance().sendEvent("Full screen - Go to Channels list",
                        "device Back button");
                changeScreenMode(ScreenMode.COMPACT, true);
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the mode is unchanged. When listenChanger is false the host is skipped; a
     * null host accepts. For example, going from COMPACT to FULLSCREEN while the host returns
     * false leaves the mode and controls as they were. LIGHT is never left.
     */
    @Override
    public void changeScreenMode(ScreenMode newMode, boolean listenChanger) {
        if (screenMode == newMode) {return;}
        boolean success = !listenChanger || (screenModeChanger == null || screenModeChanger.changeScreenMode(newMode));
        if (screenMode != ScreenMode.LIGHT && success) {
            screenMode = newMode;
            switchControls(newMode);
        }
    }

    @Override
    public ScreenMode getScreenMode() {
        return screenMode;
    }

    /**
     * Compact mode hides the fullscreen controls and shows the compact ones. Every other mode
     * shows the fullscreen controls with a timer and hides the compact set.
     */
    private void switchControls(ScreenMode newMode) {
        if (newMode == ScreenMode.COMPACT) {
            hideFullscreenControls();
            controlsContainerCompact.setVisibility(View.VISIBLE);
        } else {
            showFullscreenControls(true);
            controlsContainerCompact.setVisibility(View.GONE);
        }
    }

    /**
     * Only removes a pending auto-hide. It does not show or animate anything.
     */
    private void keepShowingFullscreenControls() {
        handler.removeMessages(HIDE_FULLSCREEN_CONTROLS_WHAT);
    }

    /**
     * Reads the overlay, which becomes VISIBLE when its fade-in starts and GONE when its fade-out
     * ends, so this stays true while the menu is closing.
     */
    @Override
    public boolean isFullScreenMenuVisible() {
        return playerMenuOuter.getVisibility() == VISIBLE;
    }

    /**
     * Lets focus into the children, sets the flag and cancels any pending hide. The controls fade
     * in over 300 ms after a 150 ms delay, and the program info is restored. One second later, if
     * withTimer is set and the player is playing, a hide is scheduled for five seconds after that,
     * about six seconds after the call.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void showFullscreenControls(final boolean withTimer) {
        if (isCatchupPlaying()) {
            AnalyticsManager.getInstance().sendEvent("Catchup Fullscreen - OSD", "Open");
        } else {
            AnalyticsManager.getInstance().sendEvent("Fullscreen - OSD", "Open");
        }
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        fullscreenControlsVisible = true;
        keepShowingFullscreenControls();
        controlsContainerFullscreen.setVisibility(VISIBLE);
        controlsContainerFullscreen.animate()
                .alphaBy(0.1f)
                .alpha(1.0f)
                .setDuration(300)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        controlsContainerFullscreen.setVisibility(View.VISIBLE);
                        animation.removeAllListeners();
                    }
                })
                .setStartDelay(150)
                .start();

        programInfoContainerFullscreen.setVisibility(View.VISIBLE);

        //restore description
        AnimateUtil.showProgramInfoKitkat(programInfoContainerFullscreen);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (withTimer) {
                    if (isPlayerPlayingOrPreparing()) {
                        setHideFullscreenControlsDelayedTask();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Based on visibility rather than fullscreenControlsVisible, so it stays true until the
     * fade-out animation ends.
     */
    public boolean isFullscreenControlsVisible() {
        return controlsContainerFullscreen.getVisibility() == View.VISIBLE;
    }

    public boolean isSeekBarHasFocus() {
        return progressFullscreen.hasFocus();
    }

    /**
     * Only restarts a hide that is already pending, giving it a fresh five seconds. Controls that
     * were shown without a timer or while paused therefore stay up when focus moves.
     */
    public void maybeSetHideFsControlsDelayedTask() {
        if (screenMode != ScreenMode.FULLSCREEN) {return;}
        if (handler.hasMessages(HIDE_FULLSCREEN_CONTROLS_WHAT)) {
            handler.removeMessages(HIDE_FULLSCREEN_CONTROLS_WHAT);
            Message msg = new Message();
            msg.what = HIDE_FULLSCREEN_CONTROLS_WHAT;
            handler.sendMessageDelayed(msg, 5000L);
        }
    }

    /**
     * Replaces any pending hide with one that fires five seconds from now. Outside fullscreen it
     * does nothing.
     */
    @Override
    public void setHideFullscreenControlsDelayedTask() {
        if (screenMode != ScreenMode.FULLSCREEN) {return;}
        handler.removeMessages(HIDE_FULLSCREEN_CONTROLS_WHAT);
        Message msg = new Message();
        msg.what = HIDE_FULLSCREEN_CONTROLS_WHAT;
        handler.sendMessageDelayed(msg, 5000L);
    }

    /**
     * The handler calls this when the timer fires. An expanded description or a paused player
     * keeps the controls up, and nothing reschedules the hide.
     */
    @Override
    public void checkDescriptionAndHideFullscreenControls() {
        if (isDescriptionOpen()) {
            Log.d(TAG, "Program description is open!");
        } else if (!isPaused()) {
            hideFullscreenControls();
        }
    }

    /**
     * While a cast session is connected in fullscreen, only the scrubber zoom window is hidden and
     * the controls stay. Otherwise the controls fade out and become GONE at the end, and the
     * program info slides down by its own height plus the scrub image height, so it leaves the
     * view completely.
     */
    public void hideFullscreenControls() {
        if (player.isCastConnected()
                && (screenMode == ScreenMode.FULLSCREEN)) {
            if (scrubImageManager != null) {
                this.scrubImageManager.hideScrubberZoomWnd();
            }
            return;
        }
        if (isCatchupPlaying()) {
            AnalyticsManager.getInstance().sendEvent("Catchup Fullscreen - OSD", "Close");
        } else {
            AnalyticsManager.getInstance().sendEvent("Fullscreen - OSD", "Close");
        }

        if (screenMode == ScreenMode.FULLSCREEN) {
            // Blocking descendants and taking focus on this view moves D-pad focus off the hidden
            // controls and onto the player itself.
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }
        requestFocus();

        fullscreenControlsVisible = false;
        keepShowingFullscreenControls();
        if (scrubImageManager != null) {
            this.scrubImageManager.hideScrubberZoomWnd();
        }

        hideFullscreenMenu();
        controlsContainerFullscreen.animate()
                .alphaBy(0.1f)
                .alpha(0.0f)
                .setDuration(300)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        controlsContainerFullscreen.setVisibility(View.GONE);
                        animation.removeAllListeners();
                    }
                })
                .start();

        int scrubImageHeight = 0;
        if (this.scrubImageManager != null) {
            scrubImageHeight = this.scrubImageManager.getScrubImageHeight();
        }
        programInfoContainerFullscreen.animate()
                .translationY(programInfoContainerFullscreen.getHeight() + scrubImageHeight)
                .setDuration(300)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        AnimateUtil.resetDescriptionProperties(currentProgramDescription);
                        AnimateUtil.resetDescriptionProperties(nextProgramDescription);
                    }
                })
                .start();
    }

    /**
     * Sets the fullscreen and compact containers GONE at once and clears their animator listeners.
     * It then still runs hideFullscreenControls for the flag, focus, timer and menu changes, whose
     * animations act on views that are already gone.
     */
    public void hideFullscreenControlsWithoutAnimation() {
        fullscreenControlsVisible = false;
        controlsContainerFullscreen.setVisibility(View.GONE);
        controlsContainerFullscreen.animate().setListener(null);
        programInfoContainerFullscreen.setVisibility(View.GONE);
        programInfoContainerFullscreen.animate().setListener(null);
        controlsContainerCompact.setVisibility(View.GONE);
        hideFullscreenControls();
    }

    /**
     * Outside fullscreen it only logs and carries on. The menu starts at displayHeight and slides
     * to y 0 in 200 ms while the overlay fades in and becomes visible at the start. On TV, focus
     * moves into the menu after those 200 ms; the layout's container must be a ScrollView for the
     * cast.
     */
    @Override
    public void showFullscreenMenu() {
        if (screenMode != ScreenMode.FULLSCREEN) {
            Log.e(TAG, "showFullscreenMenu() failed: screenMode is not FullScreen; check the code");
        }
        keepShowingFullscreenControls();
        playerMenuContainer.setY(displayHeight);
        playerMenuContainer.setVisibility(VISIBLE);
        playerMenuContainer.animate().y(0).setDuration(200).start();
        playerMenuOuter.animate()
                .alphaBy(0.1f)
                .alpha(1.0f)
                .setDuration(200)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        playerMenuOuter.setVisibility(VISIBLE);
                    }
                })
                .start();

        if (!App.isTvDongle()) {return;}
        playerMenuContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                playerMenuManager.requestFocus();

                final ScrollView sv = (ScrollView) playerMenuContainer;
                sv.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
            }
        }, 200);
    }

    /**
     * Returns at once when the overlay is already GONE. The container slides back to displayHeight
     * but stays VISIBLE, which is why handleBackButtonPressed also checks its y. Focus returns to
     * the menu button.
     */
    @Override
    public void hideFullscreenMenu() {
        if (playerMenuOuter.getVisibility() == GONE) {
            return;
        }
        playerMenuOuter.animate()
                .alphaBy(0.1f)
                .alpha(0.0f)
                .setDuration(200)
                .setListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        playerMenuOuter.setVisibility(GONE);
                    }
                })
                .start();
        playerMenuContainer.animate()
                .y(displayHeight)
                .setDuration(200)
                .start();
        btnPlayerMenu.requestFocus();
    }

    /**
     * Replaces the compact button's listener, so its player_compact case in onClick no longer
     * runs, and swaps its icon for a back arrow.
     */
    @Override
    public void setBackButton(View.OnClickListener backButtonListener) {
        // show back button
        if (moveToCompactMode != null) {
            moveToCompactMode.setOnClickListener(backButtonListener);
            moveToCompactMode.setImageResource(R.drawable.ic_search_back_btn);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Description taps expand or collapse the text, and the auto-hide
        // timer is kept or restarted to match.
        int id = v.getId();
        switch (id) {

            case R.id.player_menu_outer:
                AnalyticsManager.getInstance().sendEvent("Sub-menu - Fullscreen - Open");
                hideFullscreenMenu();
                if (!isPaused()) {
                    setHideFullscreenControlsDelayedTask();
                }
                break;
            case R.id.move_to_fullscreen:
                changeScreenMode(ScreenMode.FULLSCREEN, true);
                AnalyticsManager.getInstance().sendEvent("Tablet TV Guide - Go to Fullscreen",
                        "Fullscreen button");
                break;

            case R.id.player_fullscreen_light:
                changeScreenMode(ScreenMode.FULLSCREEN, true);
                AnalyticsManager.getInstance().sendEvent("Phone Channels list - Go to Fullscreen",
                        "Fullscreen button");
                break;

            case R.id.player_compact:
                AnalyticsManager.getInstance().sendEvent("Full screen - Go to Channels list",
                        "Back button");
                changeScreenMode(ScreenMode.COMPACT, true);
                break;

            case R.id.player_play_fullscreen:
                togglePlayState();
                break;

            case R.id.btn_player_menu:
                AnalyticsManager.getInstance().sendEvent("Full screen - Sub-menu - Open");
                updatePlayerMenu();
                showFullscreenMenu();
                break;

            // Taps on an empty description are ignored. When AnimateUtil returns true, the pending
            // hide is cancelled so the text stays readable; otherwise the five-second hide
            // restarts unless paused.
            case R.id.player_current_program_title:
                if (!currentProgramDescription.getText().toString().isEmpty()) {
                    boolean shouldCollapse = AnimateUtil.animateDescriptionShow(currentProgramDescription, getEventNameByCatchup(), true);

                    if (shouldCollapse) {
                        keepShowingFullscreenControls();
                    } else if (!isPaused()) {
                        setHideFullscreenControlsDelayedTask();
                    }
                }
                break;

            // A tap that ends a scroll gesture is not treated as a toggle.
            case R.id.player_current_program_description:
                final CustomScrollingMovementMethod cspr = (CustomScrollingMovementMethod) currentProgramDescription.getMovementMethod();
                if (cspr.isScrolling) {
                    return;
                }
                if (!currentProgramDescription.getText().toString().isEmpty()) {
                    boolean shouldCollapse = AnimateUtil.animateDescriptionShow(currentProgramDescription, getEventNameByCatchup(), true);
                    if (shouldCollapse) {
                        keepShowingFullscreenControls();
                    } else if (!isPaused()) {
                        setHideFullscreenControlsDelayedTask();
                    }
                }
                break;

            // Works like the current-program case, but passes false to AnimateUtil for the next
            // program's description.
            case R.id.player_next_program_title:
                if (!nextProgramDescription.getText().toString().isEmpty()) {
                    boolean shouldCollapse = AnimateUtil.animateDescriptionShow(nextProgramDescription, getEventNameByCatchup(), false);
                    if (shouldCollapse) {
                        keepShowingFullscreenControls();
                    } else if (!isPaused()) {
                        setHideFullscreenControlsDelayedTask();
                    }
                }
                break;

            case R.id.player_next_program_description:
                CustomScrollingMovementMethod nspr = (CustomScrollingMovementMethod) nextProgramDescription.getMovementMethod();
                if (nspr.isScrolling) {
                    return;
                }

                if (!nextProgramDescription.getText().toString().isEmpty()) {
                    boolean shouldCollapse = AnimateUtil.animateDescriptionShow(nextProgramDescription, getEventNameByCatchup(), false);
                    if (shouldCollapse) {
                        keepShowingFullscreenControls();
                    } else if (!isPaused()) {
                        setHideFullscreenControlsDelayedTask();
                    }
                }
                break;
        }
    }

    /**
     * Checks Play Services only on ACTION_UP. It returns true, consuming the event so the button
     * does not act, when the check fails. A missing Activity or a passing check returns false and
     * lets the button handle the touch as usual.
     */
    private final View.OnTouchListener routeBtnOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                final Activity activity = getActivity();
                if (activity == null) {
                    Log.e(TAG, "routeBtnOnTouchListener: activity is null");
                    return false;
                }

                result = !PlayServicesUtil.checkGooglePlayServices(activity);
                if (result) {
                    Log.e(TAG, "PlayServicesUtil.checkGooglePlayServices ERROR!");
                } else {
                    Log.d(TAG, "PlayServicesUtil.checkGooglePlayServices SUCCESS!");
                }
            }
            return result;
        }
    };

    /**
     * Unwraps the ContextWrapper chain until it finds an Activity. It returns null when none is
     * found, for example for an application context.
     */
    @Nullable
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Gives the menu manager the player's current subtitle and audio controllers, so the menu
     * reflects the tracks available now.
     */
    @Override
    public void updatePlayerMenu() {
        SubtitlesController subtitlesController = player.getSubtitlesController();
        AudioTracksController audioTracksController = player.getAudioTracksController();
        playerMenuManager.updatePlayerMenu(subtitlesController, audioTracksController);
    }

    /**
     * Counts a description as open whenever its measured height is not zero.
     */
    private boolean isDescriptionOpen() {
        return (nextProgramDescription.getHeight() != 0 || currentProgramDescription.getHeight() != 0);
    }

    @Override
    public void closeDescriptions() {
        AnimateUtil.resetDescriptionProperties(currentProgramDescription);
        AnimateUtil.resetDescriptionProperties(nextProgramDescription);
    }

    /**
     * Analytics event name for description taps, chosen by whether catchup playback is on.
     */
    private String getEventNameByCatchup() {
        if (isCatchupPlaying()) {
            return "Catchup Full screen - Event description";
        }
        return "Full screen - Event description";
    }

    /**
     * An inner class that adds a scrolling flag for onClick, using its own main-thread Handler to
     * clear the flag after the touch ends.
     */
    private class CustomScrollingMovementMethod extends ScrollingMovementMethod {
        final Handler handler = new Handler();
        final Runnable resetScrollingFlag = new Runnable() {
            @Override
            public void run() {
                isScrolling = false;
            }
        };

        /**
         * Set by ACTION_MOVE to whether the scroll handled the move, cleared on ACTION_DOWN and
         * again 200 ms after ACTION_UP. Because onClick runs after ACTION_UP, it still sees true
         * after a drag and ignores that tap.
         */
        boolean isScrolling;

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            boolean result = super.onTouchEvent(widget, buffer, event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isScrolling = false;
                    break;
                case MotionEvent.ACTION_UP:
                    handler.postDelayed(resetScrollingFlag, 200);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Falls through into default, which only breaks.
                    isScrolling = result;
                default:
                    break;
            }
            return result;
        }
    }
}
