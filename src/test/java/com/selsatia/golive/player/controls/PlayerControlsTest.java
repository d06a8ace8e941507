/*
 * Drives the fullscreen player as a user would and checks three things: seeking on the increasing
 * and constant startover channels, the audio and subtitle menu, and that the chosen languages
 * carry over to the next channel's player. The helpers open VideoPlayerActivity as the guide would
 * and poll the paused main looper until PlayerHolder's player plays the wanted URL with a known
 * duration. They also feed a seek bar the listener calls that a finger drag makes. Both tests log
 * in as alice and read channels from DataManager.
 */
package com.selsatia.golive.player.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.selsatia.client.integrationlayer.api.VideoPlayerManager;
import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.VideoPlayerActivity;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.player.PlayerHolder;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.TimeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest extends BackendTest {

    /**
     * Allowed gap, in milliseconds, between an expected and a reported playback position.
     */
    private static final long TOLERANCE_MS = 3000;

    /** The player activity for the channel, as the guide starts it, once its stream plays. */
    static VideoPlayerView openFullscreen(GuideActivity guide, int channelId, String url) {
        // setup() takes the activity through create, start and resume before the stream is
        // awaited.
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                VideoPlayerActivity.prepareIntent(guide, channelId)).setup().get();
        waitForPlaying(url);
        return activity.findViewById(R.id.video_player);
    }

    public static VideoPlayerManager waitForPlaying(String url) {
        // Each poll advances the main looper by 100 ms so posted work can run. The wait ends only
        // when the held player shows this exact URL, is playing and has a positive duration, which
        // the position checks below rely on.
        TestSupport.waitFor("playing " + url, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            VideoPlayerManager player = PlayerHolder.getPlayer();
            return player != null && player.getCurrentUri() != null && url.equals(player.getCurrentUri().toString())
                    && player.isPlaying() && player.getDurationMs() > 0;
        });
        // Reads the holder again after the wait, so the caller gets the player current at that
        // moment.
        return PlayerHolder.getPlayer();
    }

    /** Drags the seek bar to the progress and lets go, as a finger would. */
    public static void drag(SeekBar bar, int progress) {
        // Robolectric's shadow gives back the listener the view registered. Calling start, then
        // progress with fromUser true, then stop, in this order, mirrors a real drag, so code that
        // acts only on user changes or on release still runs.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    public static void waitForThumb(LinearLayout scrubberBar) {
        // Ends once the first child of the scrubber bar is visible and holds a drawable, that is,
        // once a thumbnail has been put into it.
        TestSupport.waitFor("a scrub thumbnail", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ImageView first = (ImageView) scrubberBar.getChildAt(0);
            return first != null && first.getVisibility() == View.VISIBLE && first.getDrawable() != null;
        });
    }

    @Test
    public void increasingStartoverSeeksInsideTheRecordedPartWithThumbnails() {
        // The test expects a programme on air on channel 1 now; its own stream URL is the one the
        // player must reach.
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        Channel channel = DataManager.getInstance(guide).getChannel(1);
        Program program = channel.getCurrentProgram(System.currentTimeMillis());
        VideoPlayerView view = openFullscreen(guide, 1, program.getVideoUrlAndroid());
        VideoPlayerManager player = PlayerHolder.getPlayer();

        // the window starts at the programme's start, so the bar shows the time of the frame
        assertEquals(program.getStart().getTime(), player.getAbsoluteTimeAtMinPos());
        // The bar spans the whole programme, so time = eventDuration * progress / max. Progress is
        // set just past 30 s. For example, with max 10000 and a 30 min programme, 30000 * 10000 /
        // 1800000 = 166, plus 1 is 167, which maps back to 30060 ms.
        long eventDuration = program.getStop().getTime() - program.getStart().getTime();
        int progress = (int) (30000L * view.getProgressFullscreen().getMax() / eventDuration) + 1;
        drag(view.getProgressFullscreen(), progress);
        long target = eventDuration * progress / view.getProgressFullscreen().getMax();
        // The label shows the clock time of the target frame, lower-cased, not an offset into the
        // programme.
        assertEquals(TimeFormat.BASE_DATE_FORMAT.get().format(new Date(program.getStart().getTime() + target)).toLowerCase(),
                view.getPlayerTimeFull().getText().toString());
        // The seek runs on the main looper, so the looper is drained before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(target, player.getCurrentPositionMs(), TOLERANCE_MS);

        // the bar cannot be dragged past what is recorded so far: it goes back to the live edge
        drag(view.getProgressFullscreen(), 9000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(player.getDurationMs(), player.getCurrentPositionMs(), TOLERANCE_MS);
        assertEquals(player.getDurationMs() * view.getProgressFullscreen().getMax() / eventDuration,
                view.getProgressFullscreen().getProgress(), 10);

        waitForThumb(view.getScrubberBar());
        // The log entry has the form method, space, path without query, which is what the backend
        // handler records for each request.
        assertTrue(backend.requests().contains("GET /api/channels/1/images/thumbs"));
    }

    @Test
    public void constantStartoverSeeksInItsWindowAndTheAudioChoiceIsKept() {
        // Channel 4 is played from its channel URL rather than from a programme URL.
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        Channel channel = DataManager.getInstance(guide).getChannel(4);
        VideoPlayerView view = openFullscreen(guide, 4, channel.getVideoUrlAndroid());
        VideoPlayerManager player = PlayerHolder.getPlayer();

        // plays at the live edge; a fifth of the bar is a fifth of the window
        assertEquals(player.getDurationMs(), player.getCurrentPositionMs(), TOLERANCE_MS);
        drag(view.getProgressFullscreen(), 2000);
        shadowOf(Looper.getMainLooper()).idle();
        // 2000 is a fifth of the bar only if its max is 10000, so this check also depends on that
        // maximum.
        assertEquals(player.getDurationMs() / 5, player.getCurrentPositionMs(), TOLERANCE_MS);

        // the menu lists what the stream offers; the choice is made and kept for the user
        RadioGroup audio = view.findViewById(R.id.player_audio_track_list);
        RadioGroup subtitles = view.findViewById(R.id.player_subtitles_list);
        // The labels follow the manifest the backend serves, with English and German audio sets
        // and one English text track. The subtitle list also has an Off entry first.
        assertEquals("English German", labels(audio));
        assertEquals("Off English", labels(subtitles));
        assertTrue(view.findViewById(R.id.btn_player_menu).isEnabled());
        // Child 1 is the second radio button: German audio and English subtitles.
        TestSupport.click(audio.getChildAt(1));
        TestSupport.click(subtitles.getChildAt(1));
        assertEquals("de", player.getSelectedAudioTrack().getLanguageCode());
        assertEquals("en", player.getSelectedSubtitleTrack().getLanguageCode());
        // The audio choice must be stored in Settings, not only held by this player.
        assertEquals("de", Settings.getInstance(guide).getAudioTrackLangCode(null));

        // the previous channel's new player starts with the user's languages
        ((VideoPlayerActivity) view.getContext()).scrollFullScreen(-1);
        VideoPlayerManager nextPlayer = waitForPlaying(DataManager.getInstance(guide).getChannel(3).getVideoUrlAndroid());
        assertEquals("de", nextPlayer.getSelectedAudioTrack().getLanguageCode());
        assertEquals("en", nextPlayer.getSelectedSubtitleTrack().getLanguageCode());
    }

    /**
     * Joins the button texts with single spaces in child order, so the order of the menu entries
     * is part of each assertion.
     */
    private static String labels(RadioGroup group) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            text.append(i > 0 ? " " : "").append(((RadioButton) group.getChildAt(i)).getText());
        }
        return text.toString();
    }
}
