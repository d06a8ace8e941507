package com.selsatia.golive.ui.epg;

import android.support.annotation.Nullable;

import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItem;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * EpgProvider over the loaded EPG pages. Each added Epg is appended after the channels already
 * held, and every channel and program is then renumbered from scratch, with the same layout as
 * MockEpgDataImpl: 0..4 reserved views, then one channel slot per channel of the account, then as
 * many empty-program slots, then programs from getProgramsIdOffset() on.
 */
public class EpgProviderImpl implements EpgProvider {

    /**
     * Programs sorted by start; the layout manager reads only the first and last of a row for the
     * time range and stops scanning a row at the first invisible program after a visible one.
     */
    private static final Comparator<EpgItemProgram> BY_START = new Comparator<EpgItemProgram>() {
        @Override
        public int compare(EpgItemProgram p1, EpgItemProgram p2) {
            return Long.compare(p1.getStartMillis(), p2.getStartMillis());
        }
    };

    private List<EpgItemChannel> channels = new ArrayList<>();
    private List<List<EpgItemProgram>> programsLists = new ArrayList<>();

    private int programsAmount;
    /**
     * The number of channels of the account, so that the channel and empty-program ranges keep
     * their places while pages are added.
     */
    private final int targetChannelsAmount;

    private long epgStart;
    private long epgEnd;
    private long epgDuration;

    private int focusedItemPosition = DEFAULT_FOCUSED_POSITION;

    public EpgProviderImpl(int targetChannelsAmount) {
        this.targetChannelsAmount = targetChannelsAmount;
        recalculateCurrentData();
    }

    /**
     * Channels and program lists of the Epg are parallel: the programs at index i belong to
     * channel i.
     */
    @Override
    public void add(Epg newlyLoadedEpg) {
        List<EpgItemChannel> newChannels = newlyLoadedEpg.getChannels();
        for (int i = 0; i < newChannels.size(); i++) {
            // A copy, as cached programs come in no defined order.
            List<EpgItemProgram> programs = new ArrayList<>(newlyLoadedEpg.getPrograms().get(i));
            Collections.sort(programs, BY_START);
            channels.add(newChannels.get(i));
            programsLists.add(programs);
        }
        recalculateCurrentData();
    }

    @Override
    public void removeAllData() {
        channels = new ArrayList<>();
        programsLists = new ArrayList<>();
        focusedItemPosition = DEFAULT_FOCUSED_POSITION;
        recalculateCurrentData();
    }

    private void recalculateCurrentData() {
        programsAmount = 0;
        for (List<EpgItemProgram> programsList : programsLists) {
            programsAmount += programsList.size();
        }
        int position = CHANNELS_ID_SHIFT;
        for (EpgItemChannel channel : channels) {
            channel.setAbsolutePosition(position);
            channel.setEmptyProgramsViewAbsolutePosition(targetChannelsAmount + position);
            position++;
        }
        int programsIdOffset = getProgramsIdOffset();
        epgStart = Long.MAX_VALUE;
        epgEnd = Long.MIN_VALUE;
        for (List<EpgItemProgram> programsList : programsLists) {
            if (!programsList.isEmpty() && programsList.get(0).getStartMillis() < epgStart) {
                epgStart = programsList.get(0).getStartMillis();
            }
            if (!programsList.isEmpty() && programsList.get(programsList.size() - 1).getEndMillis() > epgEnd) {
                epgEnd = programsList.get(programsList.size() - 1).getEndMillis();
            }
            // Positions run on without gaps across the lists, in list order.
            for (EpgItemProgram program : programsList) {
                program.setAbsolutePosition(programsIdOffset);
                programsIdOffset++;
            }
        }
        epgDuration = epgEnd - epgStart;
    }

    private int getProgramsIdOffset() {
        return Math.max(CHANNELS_ID_SHIFT + targetChannelsAmount + targetChannelsAmount, PROGRAMS_ID_SHIFT);
    }

    @Override
    public int getProgramItemsAmount() {
        return programsAmount;
    }

    @Override
    public int getAdapterItemsAmount() {
        return getProgramsIdOffset() + 1 + getProgramItemsAmount();
    }

    @Override
    public long getEpgStart() {
        return epgStart;
    }

    @Override
    public long getTotalDuration() {
        return epgDuration;
    }

    @Override
    public EpgItemChannel getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public List<EpgItemProgram> getEvents(int channelPosition) {
        return programsLists.get(channelPosition);
    }

    @Override
    public long getLivePointTime() {
        return System.currentTimeMillis();
    }

    /**
     * The only caller (TvGuidePresenter#updateProgramReminder) passes the channel id, not its
     * position, so the channel is looked up by id.
     */
    @Nullable
    @Override
    public EpgItemProgram getEventById(int channelId, int eventId) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getId() != channelId) {
                continue;
            }
            for (EpgItemProgram program : programsLists.get(i)) {
                if (program.getId() == eventId) {
                    return program;
                }
            }
        }
        return null;
    }

    @Override
    public EpgItemProgram getEvent(int channelPosition, int position) {
        return programsLists.get(channelPosition).get(position);
    }

    @Override
    public int getChannelCount() {
        return channels.size();
    }

    @Override
    public boolean hasData() {
        return !channels.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= CHANNELS_ID_SHIFT + targetChannelsAmount + targetChannelsAmount) {
            return VIEW_TYPE_PROGRAM;
        }
        if (position >= CHANNELS_ID_SHIFT + targetChannelsAmount) {
            return VIEW_TYPE_PROGRAM_EMPTY;
        }
        if (position >= CHANNELS_ID_SHIFT) {
            return VIEW_TYPE_CHANNEL;
        }
        switch (position) {
            case RESERVED_POSITION_HEADER:
                return VIEW_TYPE_HEADER;
            case RESERVED_POSITION_FOOTER_LOADING:
                return VIEW_TYPE_FOOTER_LOADING;
            case RESERVED_POSITION_LIVE_POINT_LINE:
                return VIEW_TYPE_LIVE_POINT_LINE;
            case RESERVED_POSITION_VERTICAL_CHANNEL_SHADOW:
                return VIEW_TYPE_VERTICAL_CHANNEL_SHADOW;
            case RESERVED_POSITION_HORIZONTAL_HEADER_SHADOW:
                return VIEW_TYPE_HORIZONTAL_HEADER_SHADOW;
            default:
                throw new IllegalArgumentException("there are no view type for position: " + position);
        }
    }

    @Override
    public int getFocusedItemPosition() {
        return focusedItemPosition;
    }

    @Override
    public void setFocusedItemPosition(int focusedItemPosition) {
        this.focusedItemPosition = focusedItemPosition;
    }

    @Override
    public EpgItem getEventByAbsolutePosition(int absolutePosition) {
        if (absolutePosition < CHANNELS_ID_SHIFT) {
            return null;
        }
        if (absolutePosition < CHANNELS_ID_SHIFT + targetChannelsAmount) {
            int channelPosition = absolutePosition - CHANNELS_ID_SHIFT;
            return getChannel(channelPosition);
        }
        for (List<EpgItemProgram> programs : programsLists) {
            if (programs.isEmpty()) {
                continue;
            }
            if (absolutePosition < programs.get(0).getAbsolutePosition()) {
                break;
            }
            if (absolutePosition <= programs.get(programs.size() - 1).getAbsolutePosition()) {
                return programs.get(absolutePosition - programs.get(0).getAbsolutePosition());
            }
        }
        return null;
    }

    @Override
    public EpgItemChannel getChannelByEventAbsolutePosition(int eventAbsolutePosition) {
        if (eventAbsolutePosition < CHANNELS_ID_SHIFT) {
            return null;
        }
        if (eventAbsolutePosition < CHANNELS_ID_SHIFT + targetChannelsAmount + targetChannelsAmount) {
            // A channel slot, or an empty-program slot mapping back to its channel.
            int channelPosition = (eventAbsolutePosition - CHANNELS_ID_SHIFT) % targetChannelsAmount;
            return getChannel(channelPosition);
        }
        for (int i = 0; i < programsLists.size(); i++) {
            List<EpgItemProgram> programs = programsLists.get(i);
            if (programs.isEmpty()) {
                continue;
            }
            if (eventAbsolutePosition < programs.get(0).getAbsolutePosition()) {
                return null;
            }
            if (eventAbsolutePosition <= programs.get(programs.size() - 1).getAbsolutePosition()) {
                return getChannel(i);
            }
        }
        return null;
    }
}
