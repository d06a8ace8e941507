/*
 * Serves a fixed in-memory set of channels and their program lists to the EPG adapter, laying them
 * out on one flat position scale. The constructor and addEpgData load channel-to-programs maps,
 * and each load or clear calls recalculateCurrentData, which renumbers every channel and program
 * and recomputes the time span. The position lookups and getItemViewType read that numbering, so
 * they reflect only the data present at the last recalculation. Incoming Epg objects, event IDs
 * and focus changes are ignored.
 */
package com.selsatia.golive.ui.epg.mock;

import android.support.annotation.Nullable;

import com.selsatia.golive.ui.epg.EpgProvider;
import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItem;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** THIS IMPLEMENTATION IS ONLY FOR EPG MOCK USE */
public class MockEpgDataImpl implements EpgProvider {

    private List<EpgItemChannel> channels = new ArrayList<>();
    /**
     * Index i holds the programs of channels.get(i); each list is read as time-ordered, with its
     * first item earliest and its last item latest.
     */
    private List<List<EpgItemProgram>> programsLists = new ArrayList<>();

    private int programsAmount;
    /**
     * Number of slots reserved for channels and, after them, for their empty-program views; it
     * fixes the layout even when fewer channels are loaded.
     */
    private int targetChannelsAmount;

    private long epgStart;
    private long epgEnd;
    private long epgDuration;

    public MockEpgDataImpl(Map<EpgItemChannel, List<EpgItemProgram>> mockData, int targetChannelsAmount) {
        // keySet and values of the same map are walked in the same order, which keeps channel i
        // paired with program list i.
        channels = new ArrayList<>(mockData.keySet());
        programsLists = new ArrayList<>(mockData.values());
        this.targetChannelsAmount = targetChannelsAmount;
        recalculateCurrentData();
    }

    public void addEpgData(Map<EpgItemChannel, List<EpgItemProgram>> mockData) {
        channels.addAll(mockData.keySet());
        programsLists.addAll(mockData.values());
        recalculateCurrentData();
    }

    @Override
    public void removeAllData() {
        // Channels and programs dropped here keep whatever absolute positions they last received.
        channels = new ArrayList<>();
        programsLists = new ArrayList<>();
        recalculateCurrentData();
    }

    private void recalculateCurrentData() {
        programsAmount = 0;
        for (List<EpgItemProgram> programsList : programsLists) {
            programsAmount += programsList.size();
        }
        // positions 0..4 are header views, channels start at 5
        int position = 5;
        for (EpgItemChannel channel : channels) {
            channel.setAbsolutePosition(position);
            // Example with 10 target slots: the first channel sits at 5 and its empty-programs
            // view at 15.
            channel.setEmptyProgramsViewAbsolutePosition(targetChannelsAmount + position);
            position++;
        }
        int programsIdOffset = getProgramsIdOffset();
        // Sentinels so the first non-empty list sets both bounds; with no programs at all they
        // stay as set.
        epgStart = Long.MAX_VALUE;
        epgEnd = Long.MIN_VALUE;
        for (List<EpgItemProgram> programsList : programsLists) {
            // Only each list's first program is read for the start and its last program for the
            // end.
            if (!programsList.isEmpty() && programsList.get(0).getStartMillis() < epgStart) {
                epgStart = programsList.get(0).getStartMillis();
            }
            if (!programsList.isEmpty() && programsList.get(programsList.size() - 1).getEndMillis() > epgEnd) {
                epgEnd = programsList.get(programsList.size() - 1).getEndMillis();
            }
            for (EpgItemProgram program : programsList) {
                // Programs are numbered consecutively across all lists in channel order, which
                // lets the lookups below find a program by subtracting its list's first position.
                program.setAbsolutePosition(programsIdOffset);
                programsIdOffset++;
            }
        }
        epgDuration = epgEnd - epgStart;
    }

    private int getProgramsIdOffset() {
        // Programs start after the headers, channel slots and empty views, but never below 50000;
        // with 10 target channels this is max(25, 50000) = 50000.
        return Math.max(5 + targetChannelsAmount + targetChannelsAmount, 50000);
    }

    @Override
    public void add(Epg epg) {
        // do nothing
    }

    // programs
    @Override
    public int getProgramItemsAmount(){
        return programsAmount;
    }

    @Override
    public int getAdapterItemsAmount(){
        // One past the program offset plus every program: 10 targets and 3 programs give 50000 + 1
        // + 3 = 50004.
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
        // Takes a list index, not an absolute position; out-of-range indices throw from the list.
        return channels.get(position);
    }

    @Override
    public List<EpgItemProgram> getEvents(int channelPosition) {
        return programsLists.get(channelPosition);
    }

    @Override
    public long getLivePointTime() {
        // The live point follows the device wall clock on each call.
        return System.currentTimeMillis();
    }

    @Nullable
    @Override
    public EpgItemProgram getEventById(int channelPosition, int eventPosition) {
        return null;
    }

    @Override
    public EpgItemProgram getEvent(int listPosition, int eventPosition) {
        return programsLists.get(listPosition).get(eventPosition);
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
        // Checked from the top down: with 10 targets, 25 and above (all programs) gives 6, 15..24
        // gives 7, 5..14 gives 5, and 0..4 map to header types; negative positions reach the
        // default and throw.
        if (position >= 5 + targetChannelsAmount + targetChannelsAmount) {
            return 6;
        }
        if (position >= 5 + targetChannelsAmount) {
            return 7;
        }
        if (position >= 5) {
            return 5;
        }
        switch (position) {
            case 0:
                return 0;
            case 1:
                return 4;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                throw new IllegalArgumentException("there are no view type for position: " + position);
        }
    }

    @Override
    public int getFocusedItemPosition() {
        // Focus is not tracked: this always returns 0, and the setter below stores nothing.
        return 0;
    }

    @Override
    public void setFocusedItemPosition(int position) {

    }

    @Override
    public EpgItem getEventByAbsolutePosition(int absolutePosition) {
        if (absolutePosition < 5) {
            return null;
        }
        if (absolutePosition < 5 + targetChannelsAmount) {
            return getChannel(absolutePosition - 5);
        }
        // Lists are numbered in ascending order, so a position before a list's first program
        // matches no later list; empty-view slots land here and yield null. Example: sizes 2 and 3
        // give 50000..50001 and 50002..50004, and 50003 returns the second list's item 1.
        for (List<EpgItemProgram> list : programsLists) {
            if (list.isEmpty()) {
                continue;
            }
            List<EpgItemProgram> programs = list;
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
    public EpgItemChannel getChannelByEventAbsolutePosition(int adapterPosition) {
        if (adapterPosition < 5) {
            return null;
        }
        if (adapterPosition < 5 + targetChannelsAmount) {
            return getChannel(adapterPosition - 5);
        }
        // Unlike getEventByAbsolutePosition, an empty-programs view maps back to its channel,
        // which sits targetChannelsAmount positions earlier.
        if (adapterPosition < 5 + targetChannelsAmount + targetChannelsAmount) {
            return getChannel(adapterPosition - 5 - targetChannelsAmount);
        }
        for (int i = 0; i < programsLists.size(); i++) {
            List<EpgItemProgram> list = programsLists.get(i);
            if (list.isEmpty()) {
                continue;
            }
            List<EpgItemProgram> programs = list;
            if (adapterPosition < programs.get(0).getAbsolutePosition()) {
                return null;
            }
            if (adapterPosition <= programs.get(programs.size() - 1).getAbsolutePosition()) {
                // The loop index i doubles as the channel index because both lists share order.
                return getChannel(i);
            }
        }
        return null;
    }
}
