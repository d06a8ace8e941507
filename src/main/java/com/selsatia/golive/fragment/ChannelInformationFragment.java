/*
 * Shows the current and next program of one channel, with its logo, a preview image and a play
 * button, and refreshes them while the fragment is resumed. The channel arrives serialized in the
 * arguments and is re-read from DataManager on each refresh, so later edits to the channel data
 * show up. updateMetadata works out the program pair and calls updateViews only when the pair
 * changes. While resumed, a main-thread Handler repeats the refresh every second. Which of the
 * logo or the play button is visible depends on a static state that every instance shares, plus
 * this instance's isCurrent flag.
 */
package com.selsatia.golive.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.loader.PreviewLoader;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.model.StartoverBehavior;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.TimeFormat;
import com.selsatia.golive.utils.TimeManager;
import com.selsatia.golive.utils.image.ImageDownloadManager;

import java.lang.ref.WeakReference;

public class ChannelInformationFragment extends Fragment {

    private static final String TAG = "ChannelInformationFragment";

    /**
     * Values for the shared fragmentViewState; any value other than SHOW_PLAY_BTN_STATE is treated
     * as the logo state.
     */
    public static final int SHOW_CHANNEL_LOGO_STATE = 0;
    public static final int SHOW_PLAY_BTN_STATE = 1;

    private static final String ARG_CHANNEL = "channel";

    private ImageView channelLogo, channelLogoBig, channelCircleLayer;
    private Channel channel;
    private View.OnClickListener playBtnListener;
    private TextView currentProgramStartTime, currentProgramTitle, currentProgramDescription;
    private TextView nextProgramStartTime, nextProgramTitle;
    /**
     * The pair last shown, as (current, next); null means nothing has been shown yet, or it was
     * cleared in onPause.
     */
    private Pair<Program, Program> programs;
    /**
     * Bound to the main looper, so the posted refreshes may touch views.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private Runnable updateUiRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any copy already queued, so re-entering never leaves two refresh loops running
            // at the same time.
            handler.removeCallbacks(updateUiRunnable);
            updateChannel();
            updateMetadata();
            // Re-posts itself, so after the first 1000 ms delay from onResume it runs every 1000
            // ms until onPause removes it.
            handler.postDelayed(this, Constants.METADATA_UPDATE_INTERVAL);
        }
    };
    private TimeFormat timeFormat;
    private ImageView programPreview;
    private ImageView btnPlay;
    /**
     * Held weakly so this fragment does not keep the player view alive; findCurrentPrograms checks
     * get() for null each time.
     */
    private WeakReference<VideoPlayerView> videoPlayerViewWeakReference;
    private Program currentProgram;
    private boolean isCurrent;
    /**
     * Static, so one value is shared by every instance; callers must call updateViewState on each
     * fragment for a change to be seen.
     */
    private static int fragmentViewState;

    /**
     * The channel must be Serializable; onCreateView reads it back from the same key.
     */
    public static ChannelInformationFragment newInstance(Channel channel) {
        ChannelInformationFragment fragment = new ChannelInformationFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CHANNEL, channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            channel = (Channel) bundle.getSerializable(ARG_CHANNEL);
        }

        timeFormat = new TimeFormat(getActivity());

        View rootView = null;
        // TV dongles get their own layout, but both layouts must contain every view id looked up
        // below.
        if (App.isTvDongle()) {
            rootView = inflater.inflate(R.layout.fragment_channel_information_tv, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_channel_information, container, false);
        }
        channelLogo = (ImageView) rootView.findViewById(R.id.channel_logo);
        channelLogoBig = (ImageView) rootView.findViewById(R.id.channel_logo_big);
        programPreview = (ImageView) rootView.findViewById(R.id.program_preview_image);
        programPreview.setImageResource(R.drawable.zapping_placeholder);
        btnPlay = (ImageView) rootView.findViewById(R.id.btn_play);
        // Clicks are forwarded to whatever listener was set later; if none is set, an exception is
        // logged instead of thrown.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playBtnListener != null) {
                    playBtnListener.onClick(v);
                } else {
                    Log.logCrashlyticsException(new IllegalStateException(
                            "ChannelInformationFragment.btnPlay.onClick(); on PlayBtn Click has not been handled - check the code"));
                }
            }
        });
        channelCircleLayer = (ImageView) rootView.findViewById(R.id.channel_circle_layer);
        currentProgramStartTime = (TextView) rootView.findViewById(R.id.player_current_program_start_time);
        currentProgramTitle = (TextView) rootView.findViewById(R.id.player_current_program_title);
        currentProgramDescription = (TextView) rootView.findViewById(R.id.player_current_program_description);
        nextProgramStartTime = (TextView) rootView.findViewById(R.id.player_next_program_start_time);
        nextProgramTitle = (TextView) rootView.findViewById(R.id.player_next_program_title);

        final View finalRootView = rootView;
        // Runs once, after the first layout, when the preview's layout params are ready.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                finalRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (getActivity() == null) {
                    return;
                }
                if (TabletGuideFragment.isCorrectionPerformed) {
                    ViewGroup.LayoutParams params = programPreview.getLayoutParams();
                    // The compound assignment truncates back to int, e.g. 400 × 0.85 = 340.
                    params.width *= 0.85f;
                    params.height *= 0.85f;
                    programPreview.setLayoutParams(params);
                }
            }
        });

        // Fills the views before the fragment first appears; updateViews is then called again
        // because updateMetadata skips it when the pair is unchanged.
        updateMetadata();
        updateViews();
        updateViewState();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The logo is loaded after the first layout, when the channel logo view has its final
        // size.
        channelLogo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                channelLogo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                FragmentActivity activity = getActivity();
                if (activity != null && channel != null) {
                    ImageDownloadManager.showChannelLogoWithTransparent(activity, channelLogo, channel.getLogoImageUrl());
                    ImageDownloadManager.showChannelLogo(activity, channelLogoBig, channel.getLogoImageUrl());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: the channel is refreshed before the programs are recomputed from it.
        updateChannel();
        updateMetadata();
        updateViews();
        updatePreviewImage();
        handler.postDelayed(updateUiRunnable, Constants.METADATA_UPDATE_FIRST);
    }

    @Override
    public void onPause() {
        // Stops the refresh loop. Clearing programs and currentProgram makes the next
        // updateMetadata see a change and redraw.
        handler.removeCallbacks(updateUiRunnable);
        programs = null;
        currentProgram = null;
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        playBtnListener = null;
    }

    /**
     * Only affects the play button in SHOW_PLAY_BTN_STATE; callers should follow it with
     * updateViewState.
     */
    public void setIsCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    /**
     * Replaces the held channel with DataManager's copy that has the same id.
     */
    private void updateChannel() {
        if (channel != null) {
            channel = DataManager.getInstance(getActivity()).getChannel(channel.getId());
        }
    }

    public void setPlayBtnListener(View.OnClickListener playBtnListener) {
        this.playBtnListener = playBtnListener;
    }

    public static void setFragmentViewState(int state) {
        fragmentViewState = state;
    }

    public static int getFragmentViewState() {
        return fragmentViewState;
    }

    public View getBtnPlay(){
        return btnPlay;
    }

    /**
     * May be called before onCreateView; a null channelLogoBig marks views that are not inflated
     * yet.
     */
    public void updateViewState(){
        if (channelLogoBig == null) {
            Log.d(TAG,"updateViewState() rejected: view has not been initialized yet");
            return;
        }
        if (getFragmentViewState() != SHOW_PLAY_BTN_STATE) {
            channelLogoBig.setVisibility(View.VISIBLE);
            channelCircleLayer.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.GONE);
        } else {
            channelLogoBig.setVisibility(View.GONE);
            channelCircleLayer.setVisibility(View.GONE);
            // In play-button state, only the fragment marked current shows the button; the others
            // show nothing there.
            if (isCurrent) {
                btnPlay.setVisibility(View.VISIBLE);
            } else {
                btnPlay.setVisibility(View.GONE);
            }
        }
    }

    private void updateMetadata() {
        if (channel != null) {
            Pair<Program, Program> newProgramPair = findCurrentPrograms();
            // Programs are compared by reference. Example: if the old pair is (A, B) and the new
            // pair is (A, C), the second clause fails but the last one is true, so the views are
            // redrawn.
            if (programs == null && newProgramPair != null
                    || programs != null && newProgramPair == null
                    || ((programs != null) && (programs.first != newProgramPair.first))
                    || ((programs != null) && (programs.second != newProgramPair.second))) {
                programs = newProgramPair;
                updateViews();
                if (newProgramPair != null) {
                    // The current program is kept separately because findCurrentPrograms compares
                    // it with the player's program.
                    currentProgram = newProgramPair.first;
                } else {
                    currentProgram = null;
                }
            }
        }
    }

    /**
     * The null check stops calls made before the views exist.
     */
    private void updateViews() {
        if (currentProgramStartTime == null) {
            return;
        }
        // With no current program, the title shows a fixed message and the other fields are
        // cleared.
        if (null == programs || null == programs.first) {
            //No program at specified time
            currentProgramStartTime.setText(null);
            currentProgramTitle.setText(getString(R.string.channel_has_not_programs));
            currentProgramDescription.setText(null);
            nextProgramStartTime.setText(null);
            nextProgramTitle.setText(null);
        } else {
            currentProgramStartTime.setText(timeFormat.format(programs.first.getStart()));
            currentProgramTitle.setText(programs.first.getTitle());
            currentProgramDescription.setText(programs.first.getDescription());
            // The next program's start is taken as the current program's stop time.
            nextProgramStartTime.setText(timeFormat.format(programs.first.getStop()));
            if (null != programs.second) {
                nextProgramTitle.setText(programs.second.getTitle());
            } else { //Let's generate next program description
                // When there is no next program, the current title is placed into the format
                // string.
                String description = getString(R.string.channel_has_not_next_program);
                nextProgramTitle.setText(String.format(description, programs.first.getTitle()));
            }
        }
    }

    /**
     * For increasing start-over or basic live channels that the player is showing, the pair
     * follows the player's program, not the clock. Otherwise the pair is looked up by the
     * normalized current time. Returns null when the player's program is not in this channel.
     */
    private Pair<Program, Program> findCurrentPrograms() {
        // if it is live increasing channel, or basic live mode channel, use video player position
        if ((this.channel.getStartoverBehavior() == StartoverBehavior.INCREASING
                || this.channel.getLiveMode() == LiveMode.BASIC)) {

            Channel watchedChannel = null;
            Program watchedProgram = null;
            // Without a live player, watchedChannel stays null and the equals check below fails,
            // so the time-based lookup is used.
            if (videoPlayerViewWeakReference != null && videoPlayerViewWeakReference.get() != null) {
                watchedChannel = videoPlayerViewWeakReference.get().getChannel();
                watchedProgram = videoPlayerViewWeakReference.get().getProgram();
            }
            // is it still watched channel?
            if (this.channel.equals(watchedChannel)) {
                // was the program changed?
                if (currentProgram != watchedProgram) {
                    // find corresponding program in this fragment program cache
                    if (watchedProgram != null && this.channel.isProgramInChannel(watchedProgram)) {
                        // The pair comes from this channel's own program cache, looked up by the
                        // watched program's id.
                        return this.channel.getProgramsPair(watchedProgram.getId(), true);
                    }
                    // The player changed to a program this channel does not hold, so no pair is
                    // shown.
                    return null;
                } else {
                    // nothing were changed
                    return programs;
                }
            }
        }
        // find current programs by current time
        return this.channel.getNearbyPrograms(TimeManager.getInstance().getNormalizedTime());
    }

    /**
     * Only works when the host activity implements PreviewLoader; otherwise the placeholder from
     * onCreateView stays.
     */
    private void updatePreviewImage() {
        FragmentActivity activity = getActivity();
        if (channel != null && programPreview != null && activity instanceof PreviewLoader) {
            PreviewLoader loader = (PreviewLoader) activity;
            loader.loadImagePreview(channel.getId(), programPreview);
        }
    }

    /**
     * Must be set before the player-based lookup in findCurrentPrograms can take effect.
     */
    public void setVideoPlayerViewWeakReference(WeakReference<VideoPlayerView> videoPlayerViewWeakReference) {
        this.videoPlayerViewWeakReference = videoPlayerViewWeakReference;
    }
}
