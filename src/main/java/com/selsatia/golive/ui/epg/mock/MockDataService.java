package com.selsatia.golive.ui.epg.mock;

import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** THIS DATA IS ONLY FOR EPG MOCK USE */
public class MockDataService {

    /**
     * Channels in the first batch; later batches are asked for through getMockDataAdditional.
     */
    private static final int FIRST_BATCH_CHANNELS_AMOUNT = 10;

    /**
     * Every channel is filled from a day before now to a day after now.
     */
    private static final long HALF_SPAN_MS = TimeUnit.DAYS.toMillis(1);
    private static final long SLOT_MS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Program lengths are whole multiples of SLOT_MS between these bounds.
     */
    private static final int MIN_SLOTS = 3;
    private static final int MAX_SLOTS = 30;
    /**
     * A past program can be watched this long after its end, so the oldest ones show as expired.
     */
    private static final long CATCHUP_WINDOW_MS = TimeUnit.HOURS.toMillis(18);
    /**
     * Every channel at an index of this form shows the empty-programs row.
     */
    private static final int EMPTY_CHANNEL_PERIOD = 13;
    /**
     * Program ids are unique across channels: channel index times this, plus the program index.
     */
    private static final int PROGRAM_IDS_PER_CHANNEL = 10000;

    private static final String[] TITLES = {
            "Morning News", "Weather", "Documentary", "Football Live", "Cooking Show", "Movie",
            "Talk Show", "Cartoons", "Music Hits", "Travel Stories", "Quiz Night", "Late News",
            "Series", "Nature", "Science Hour", "Comedy"
    };

    private MockDataService() {
    }

    /**
     * The first batch of mock channels, at indices 0 to 9.
     */
    public static Map<EpgItemChannel, List<EpgItemProgram>> getMockData() {
        return getMockDataAdditional(0, FIRST_BATCH_CHANNELS_AMOUNT);
    }

    /**
     * count channels at indices start to start + count - 1, each with programs laid without gaps
     * around the current time. The map keeps the channel order, as MockEpgDataImpl pairs its key
     * and value lists by index. A channel index always gives the same names and durations.
     */
    public static Map<EpgItemChannel, List<EpgItemProgram>> getMockDataAdditional(int start, int count) {
        Map<EpgItemChannel, List<EpgItemProgram>> data = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        // Whole hours, so programs start at round times.
        long from = (now - HALF_SPAN_MS) / TimeUnit.HOURS.toMillis(1) * TimeUnit.HOURS.toMillis(1);
        long to = now + HALF_SPAN_MS;
        for (int index = start; index < start + count; index++) {
            // No logo: the channel cell keeps its placeholder.
            EpgItemChannel channel = new EpgItemChannel(index, "Channel " + (index + 1), null);
            data.put(channel, getPrograms(index, from, to));
        }
        return data;
    }

    private static List<EpgItemProgram> getPrograms(int channelIndex, long from, long to) {
        List<EpgItemProgram> programs = new ArrayList<>();
        if (channelIndex % EMPTY_CHANNEL_PERIOD == EMPTY_CHANNEL_PERIOD - 1) {
            return programs;
        }
        Random random = new Random(channelIndex);
        long programStart = from;
        int programIndex = 0;
        while (programStart < to) {
            long duration = (MIN_SLOTS + random.nextInt(MAX_SLOTS - MIN_SLOTS + 1)) * SLOT_MS;
            long programEnd = programStart + duration;
            String title = TITLES[random.nextInt(TITLES.length)];
            programs.add(new EpgItemProgram(channelIndex * PROGRAM_IDS_PER_CHANNEL + programIndex,
                    new Date(programStart), new Date(programEnd),
                    new Date(programEnd + CATCHUP_WINDOW_MS), title));
            programStart = programEnd;
            programIndex++;
        }
        return programs;
    }
}
