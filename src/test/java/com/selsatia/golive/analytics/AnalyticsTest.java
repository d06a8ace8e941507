package com.selsatia.golive.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.selsatia.golive.BackendTest;
import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;
import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.player.PlayerHolder;
import com.selsatia.golive.player.VideoPlayer;
import com.selsatia.golive.ui.player.VideoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends BackendTest {

    @Test
    public void withConsentMenuAndViewingReachAnswersAndGoogleAnalytics() throws Exception {
        GuideActivity guide = TestSupport.logIn("alice", "alice-pass");
        useMenuAndWatchTheFirstChannel(guide, 10500);

        assertTrue(logged("Answers").contains("logCustom {eventName=Menu-HOME, attributes={}}"));
        List<String> hits = logged("Tracker");
        assertEquals(1, hits.size());
        Channel channel = VideoPlayer.getInstance(guide).getView().getChannelFromExo();
        assertTrue(hits.get(0), hits.get(0).contains("&ec=View,") && hits.get(0).contains("&ea=Video,")
                && hits.get(0).contains("&cd1=" + channel.getId() + ","));
    }

    private static void useMenuAndWatchTheFirstChannel(GuideActivity guide, long watchMs) throws Exception {
        guide.getMenuManager().openMenu();
        TestSupport.click(guide.getWindow().getDecorView().findViewById(MenuManager.MenuItem.HOME.ordinal()));
        ListView list = TestSupport.waitForChannelRows(guide, 1);
        TestSupport.click(list.getChildAt(0));
        VideoPlayerView view = VideoPlayer.getInstance(guide).getView();
        TestSupport.waitFor("playing", () -> PlayerHolder.getPlayer() != null && PlayerHolder.getPlayer().isPlaying());
        // views under 10 s are not reported; the view's length is measured on the wall clock, the player's
        // bandwidth samples come on the main looper's
        Thread.sleep(watchMs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(watchMs));
        TestSupport.click(view.getFsPlayBtn());
    }

    private static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }
}
