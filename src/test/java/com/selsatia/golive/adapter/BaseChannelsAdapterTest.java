/*
 * Checks how one BaseChannelsAdapter row renders a channel's schedule, and how updateView re-reads
 * the programme list after setPrograms replaces it. The row is inflated once with getView inside a
 * plain themed Activity. The same View is then passed back to updateView after each change, so
 * texts and the progress bar are refreshed in place rather than in a new row.
 */
package com.selsatia.golive.adapter;

import static com.selsatia.golive.model.ChannelTest.program;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatia.golive.R;
import com.selsatia.golive.TestSupport;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaseChannelsAdapterTest {

    /**
     * Milliseconds in a minute; every programme time below is an offset from the current clock in
     * these units.
     */
    private static final long MINUTE = 60_000;

    private Activity activity;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Rows are inflated with this activity as their context, so it carries the app's theme.
        activity.setTheme(R.style.AppTheme);
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    @Test
    public void rowShowsTheNextProgrammeOrThatThereIsNoneAndFollowsTheSchedule() {
        long now = System.currentTimeMillis();
        // Morning News started ten minutes ago and ends in twenty, so it is on air. Weather
        // follows from +20 to +35 minutes, so the next-programme slot shows "Weather".
        Channel channel = channel(
                program(1, "Morning News", now - 10 * MINUTE, now + 20 * MINUTE),
                program(2, "Weather", now + 20 * MINUTE, now + 35 * MINUTE));
        BaseChannelsAdapter adapter = new BaseChannelsAdapter(activity, new ArrayList<>(Arrays.asList(channel)));
        View row = adapter.getView(0, null, new ListView(activity));
        assertEquals("Weather", text(row, R.id.channel_next_program_title));

        // the programme on air changes: the row's texts follow on the next tick
        channel.setPrograms(new ArrayList<>(Arrays.asList(program(2, "Weather", now - MINUTE, now + 14 * MINUTE))));
        adapter.updateView(row);
        assertEquals("Weather", text(row, R.id.channel_current_program_title));
        assertEquals(activity.getString(R.string.channel_has_not_next_program, "Weather"),
                text(row, R.id.channel_next_program_title));
        ProgressBar progress = row.findViewById(R.id.channel_current_program_progress);
        // The replaced Weather slot runs from one minute ago to fourteen minutes ahead, 15 minutes
        // in all. A maximum of 900 shows the bar is scaled in seconds of the programme's length.
        assertEquals(15 * 60, progress.getMax());

        channel.setPrograms(new ArrayList<Program>());
        adapter.updateView(row);
        assertEquals(activity.getString(R.string.channel_has_not_programs), text(row, R.id.channel_current_program_title));
        // With an empty list the row shows the no-programmes text, and the progress bar maximum
        // drops to 0.
        assertEquals(0, progress.getMax());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Channel channel(Program... programs) {
        Channel channel = new Channel();
        channel.setId(7);
        channel.setName("Selsatia News");
        channel.setPrograms(new ArrayList<>(Arrays.asList(programs)));
        return channel;
    }
}
