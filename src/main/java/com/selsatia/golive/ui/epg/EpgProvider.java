package com.selsatia.golive.ui.epg;

import android.support.annotation.Nullable;

import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItem;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;

import java.util.List;

/**
 * Single data source for the EPG adapter and layout manager. Methods take either a channel
 * position or an absolute adapter position, as each name states.
 */
public interface EpgProvider {
    /**
     * The real adapter is conjoined of a few entities, each having a custom
     * View Type, viz. Header, Program Guide (channels and programs) etc.
     */
    int VIEW_TYPE_HEADER = 0;
    int VIEW_TYPE_LIVE_POINT_LINE = 1;
    int VIEW_TYPE_VERTICAL_CHANNEL_SHADOW = 2;
    int VIEW_TYPE_HORIZONTAL_HEADER_SHADOW = 3;
    int VIEW_TYPE_FOOTER_LOADING = 4;
    int VIEW_TYPE_CHANNEL = 5;
    /**
     * All eight view type values must stay distinct, because RecyclerView creates and pools views
     * per value. Programs and channels get the large pools in EpgFrameLayout.
     */
    int VIEW_TYPE_PROGRAM = 6;
    int VIEW_TYPE_PROGRAM_EMPTY = 7;

    /**
     * Some EPG entities occupy a particular (static) place inside the list.
     */
    int RESERVED_POSITION_HEADER = 0;
    /**
     * Positions 0 to 4 each hold exactly one reserved entity, and no two may share a position.
     */
    int RESERVED_POSITION_LIVE_POINT_LINE = 2;
    int RESERVED_POSITION_VERTICAL_CHANNEL_SHADOW = 3;
    int RESERVED_POSITION_HORIZONTAL_HEADER_SHADOW = 4;
    /**
     * The footer sits at position 1, directly after the header, although it is listed last.
     */
    int RESERVED_POSITION_FOOTER_LOADING = 1;

    /**
     * Shifts used to give different ids to channel and program items.
     * Don't modify these values.
     */
    int CHANNELS_ID_SHIFT = 5;
    int PROGRAMS_ID_SHIFT = 50000;

    /**
     * -1 means no EPG item is focused, since valid adapter positions are zero or above.
     */
    int DEFAULT_FOCUSED_POSITION = -1;

    /**
     * Used when a new Epg instance has been added.
     * @param newlyLoadedEpg - a newly added epg instance
     */
    void add(Epg newlyLoadedEpg);

    /**
     * Returns a UI representation of a channel placed at a particular position.
     */
    EpgItemChannel getChannel(int position);

    /**
     * Returns the channel containing the event placed at a given absolute position.
     */
    EpgItemChannel getChannelByEventAbsolutePosition(int eventAbsolutePosition);

    /**
     * Returns an event placed at a specified position in a given channel instance.
     *
     * @param channelPosition - a channel containing the event in question
     * @param position position at which the desired event instance lies.
     */
    EpgItemProgram getEvent(int channelPosition, int position);

    /**
     * If a channel item contains an event with a particular id, returns this very event.
     * @param channelPosition the position of a channel containing a particular event.
     */
    @Nullable
    EpgItemProgram getEventById(int channelPosition, int eventId);

    /**
     * Returns an underlying {@link EpgItem} representation
     * of the item which occupies a particular spot in the PROGRAM GUIDE.
     */
    EpgItem getEventByAbsolutePosition(int eventAbsolutePosition);

    /**
     * Returns a physical count of the channels stored in the current instance of the EpgProvider.
     */
    int getChannelCount();

    /**
     * The duration of the whole Epg.
     */
    long getTotalDuration();

    /**
     * The starting time of the whole Epg.
     */
    long getEpgStart();

    /**
     * Returns {@code true} if data has been previously loaded and {@code false} otherwise.
     */
    boolean hasData();

    /**
     * Used when info has to be cleared.
     */
    void removeAllData();

    /**
     * Returns the total amount of the program items.
     * @see EpgProvider#VIEW_TYPE_PROGRAM
     */
    int getProgramItemsAmount();

    /**
     * Returns the total amount of Adapter items.
     */
    int getAdapterItemsAmount();

    /**
     * Returns the total collection of the program items contained in a particular channel instance.
     */
    List<EpgItemProgram> getEvents(int channelPosition);

    /**
     * Returns an epoch millisecond value denoting the point of time to be highlighted
     * as the epg broadcasting "right now".
     */
    long getLivePointTime();

    /**
     * Returns an RecyclerView-specific integer, indicating the current View Type instance.
     * Please note, that this type is exactly the one used by the {@link EpgAdapter}.
     * @see EpgAdapter#getItemViewType(int)
     *
     * @param itemScrollPosition exactly the same argument which may be passed to the appropriate EpgAdapter method.
     */
    int getItemViewType(int itemScrollPosition);

    /**
     * Returns the index of the focused EPG item.
     */
    int getFocusedItemPosition();

    /**
     * Sets the index of the focused EPG item.
     */
    void setFocusedItemPosition(int focusedItemPosition);
}
