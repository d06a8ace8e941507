/*
 * Builds the EPG grid for a window of the channel list, combining the database cache with a
 * network request for the channels the cache lacks. performAuthorizedLoad optionally drops the
 * whole cache, selects the window, asks DbHelper to clear cached EPG for it as of now, reads what
 * is still cached, and requests only the missing channels. ResultConverter merges cached programs
 * with programs built from the response. Newly fetched channels are written to the cache with an
 * expiry, expired reminders are deleted, and reminders are set from the merged EPG.
 */
package com.selsatia.golive.loader;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.data.db.DbHelper;
import com.selsatia.golive.data.model.EpgResponse;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.ui.epg.model.Epg;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.EpgReminderManager;
import com.selsatia.golive.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EpgLoader extends BaseAuthLoader<Epg> {

    private static final String TAG = EpgLoader.class.getCanonicalName();

    /**
     * Start index of the window in the full channel list; with channelsCountToLoad 10, a value of
     * 20 selects channels 20 to 29.
     */
    private int loadedChannelsNumber;
    private int channelsCountToLoad;
    /**
     * When true, the whole EPG cache is dropped inside the lock, before the cache is cleared and
     * read for this window.
     */
    private boolean dropEpgCache;

    public EpgLoader(Context context, int loadedChannelsNumber, int channelsCountToLoad,
            boolean dropEpgCache) {
        super(context);
        this.loadedChannelsNumber = loadedChannelsNumber;
        this.channelsCountToLoad = channelsCountToLoad;
        this.dropEpgCache = dropEpgCache;
    }

    @Override
    public LoadingResult<Epg> performAuthorizedLoad() throws LoadDataException {
        // The lock is the class object, shared by every EpgLoader instance, so loads for different
        // windows also run one at a time. Each load's cache drop, read and write therefore finish
        // before the next load starts.
        synchronized (EpgLoader.class) {
            if (dropEpgCache) {
                DbHelper.getInstance(getContext()).dropEpgCache();
            }

            // Uses getChannels(false), unlike the login path, which passes true.
            List<Channel> channels = DataManager.getInstance(getContext()).getChannels(false);
            channels = getChannelsToLoadEpg(channels);
            DbHelper.getInstance(getContext()).clearCachedEpg(channels, System.currentTimeMillis());
            Epg cachedEpg = DbHelper.getInstance(getContext()).getCachedEpg(channels,
                    System.currentTimeMillis());

            // Only channels with no entry in the cached EPG are requested; when every channel in
            // the window is cached, the id list is empty.
            List<Integer> channelIds = getChannelIdsToLoadEpg(channels, cachedEpg.getChannels());
            EpgResponse response = DataManager.getInstance(getContext()).getEpg(channelIds);
            // Programs come from the cache for channels that have them and from the response for
            // the rest. The result's channels follow the order of the window.
            Epg epg = new ResultConverter(response, channels, cachedEpg).convert();
            // Runs after conversion and writes only channels that were not in the cached EPG, so
            // cached rows keep their existing expiry.
            putLoadedEpgToCache(epg, cachedEpg, response);
            DbHelper.getInstance(getContext()).deleteExpiredReminders(System.currentTimeMillis());
            // Uses the merged EPG, so reminders cover both cached and freshly loaded programs.
            EpgReminderManager.setReminders(getContext(), epg);
            return new LoadingResult<>(epg);
        }
    }

    /**
     * Returns sublist of {@code channels} that should be used for epg loading/updating purposes:
     * the channels starting at index {@code loadedChannelsNumber}, at most
     * {@code channelsCountToLoad} of them.
     *
     * @param channels Channels that have been already loaded.
     * @return Channels that should be taken into account for loading their epg data.
     */
    List<Channel> getChannelsToLoadEpg(List<Channel> channels) {
        List<Channel> channelsToLoadEpg = new ArrayList<>();

        // Both bounds are clamped to the list size. With 50 channels, loadedChannelsNumber 40 and
        // channelsCountToLoad 20, startIndex is 40 and endIndex is min(60, 50) = 50, which gives
        // ten channels. With loadedChannelsNumber 60, both bounds are 50 and the list is empty.
        int startIndex = Math.min(loadedChannelsNumber, channels.size());
        int endIndex = Math.min(loadedChannelsNumber + channelsCountToLoad, channels.size());

        // A bound is negative only when loadedChannelsNumber is negative or the sum is negative or
        // overflows int. That case returns an empty list instead of indexing out of range; an end
        // below a non-negative start just skips the loop.
        if (startIndex < 0 || endIndex < 0) {
            Log.e(TAG, "#getChannelsToLoadEpg startIndex or endIndex is negative");
            return channelsToLoadEpg;
        }

        for (int i = startIndex; i < endIndex; i++) {
            channelsToLoadEpg.add(channels.get(i));
        }
        return channelsToLoadEpg;
    }

    /**
     * Returns channel ids for which corresponding items in epg grid do not exist yet.
     *
     * @param channels       List of channels that are currently displayed in epg grid
     * @param existingEpgIds List of channels for which epg information is already present.
     * @return list of ids of channels, which do not yet contain epg information
     */
    List<Integer> getChannelIdsToLoadEpg(List<Channel> channels,
            List<EpgItemChannel> existingEpgIds) {
        List<Integer> ids = new ArrayList<>();
// The label lets a match in the inner loop jump to the next channel, so an id is added only when
// no cached entry has it. For example, channels 1, 2, 3 with cached entry 2 give [1, 3]. A channel
// listed twice in the input yields its id twice.
loopChannel:
        for (Channel channel : channels) {
            for (EpgItemChannel pair : existingEpgIds) {
                if (channel.getId() == pair.getId()) {
                    continue loopChannel;
                }
            }
            ids.add(channel.getId());

        }
        return ids;
    }

    private void putLoadedEpgToCache(Epg loadedEpg, Epg cachedEpg, EpgResponse response) {
        // Without a response there is no cache lifetime to use, so nothing is written.
        if (response == null) {
            return;
        }
        // The response gives the cache lifetime in minutes; for example, 30 minutes becomes now +
        // 1,800,000 ms.
        long expirationTime =
                System.currentTimeMillis() + (response.getEpgGridCacheTimeMins() * 60 * 1000);
        // Channels and programs are index-aligned lists built by ResultConverter. Channels found
        // in the cached EPG are skipped, and this check relies on EpgItemChannel's equals.
        for (int i = 0; i < loadedEpg.getChannels().size(); i++) {
            EpgItemChannel channel = loadedEpg.getChannels().get(i);

            if (!cachedEpg.getChannels().contains(channel)) {
                DbHelper.getInstance(getContext())
                        .putChannelEpg(channel, loadedEpg.getPrograms().get(i), expirationTime);
            }
        }
    }

    /**
     * Turns an optional EPG response and an optional cached EPG into an Epg whose channel and
     * program lists line up index by index with channelsToLoadEpg. ChannelEpgLoader also uses it,
     * passing no cache.
     */
    static class ResultConverter {

        private List<Channel> channelsToLoadEpg;
        private EpgResponse loaderResponse;
        private Epg cachedEpg;

        ResultConverter(@Nullable EpgResponse epgGridResponse,
                @NonNull List<Channel> channelsToLoadEpg, Epg cachedEpg) {
            this.loaderResponse = epgGridResponse;
            this.channelsToLoadEpg = channelsToLoadEpg;
            this.cachedEpg = cachedEpg;
        }

        @Nullable
        Epg convert() {
            Epg epg = new Epg();

            // A null response leaves the cache expiration at 0; cached channels keep their
            // programs and the others get empty lists.
            if (loaderResponse != null) {
                epg.setCacheExpirationTimeMins(loaderResponse.getEpgGridCacheTimeMins());
            }
            epg.setChannels(getChannels(channelsToLoadEpg));
            epg.setPrograms(getPrograms(loaderResponse, channelsToLoadEpg, cachedEpg));

            return epg;
        }

        /**
         * Builds one EpgItemChannel per input channel, in the same order, so index i matches
         * program list i from getPrograms.
         */
        @NonNull
        List<EpgItemChannel> getChannels(@NonNull List<Channel> channelsToLoadEpg) {
            List<EpgItemChannel> channelPairs = new ArrayList<>(channelsToLoadEpg.size());

            for (int i = 0; i < channelsToLoadEpg.size(); i++) {
                Channel channel = channelsToLoadEpg.get(i);
                channelPairs.add(
                        new EpgItemChannel(channel.getId(), channel.getName(),
                                channel.getLogoImageUrl()));
            }

            return channelPairs;
        }


        // Epg response doesn't contain program item end time, only have the start time for next
        // program will create program item based on:
        //  - start time of current program item
        //  - start time of next program
        // Created program items to list for cache.
        @NonNull
        List<List<EpgItemProgram>> getPrograms(@Nullable EpgResponse epgGridResponse,
                @NonNull List<Channel> channelsToLoadEpg, @Nullable Epg cachedEpg) {
            // Adds exactly one list per channel, even an empty one, so the lists stay aligned with
            // getChannels.
            List<List<EpgItemProgram>> programsList = new ArrayList<>(channelsToLoadEpg.size());

            for (int channelIndex = 0; channelIndex < channelsToLoadEpg.size(); channelIndex++) {
                List<EpgItemProgram> programs =
                        getCachedProgramsForChannel(channelsToLoadEpg.get(channelIndex).getId(),
                                cachedEpg);

                // Cached programs take priority; the response is consulted only for a channel with
                // no cached list.
                if (programs == null) {
                    // The channel's index is passed as a hint: getChannelById tries that position
                    // first and scans the whole list only if it does not match.
                    EpgResponse.EpgResponseChannel channel = epgGridResponse == null ?
                            null :
                            getChannelById(channelsToLoadEpg.get(channelIndex).getId(),
                                    channelIndex, epgGridResponse.getChannels());

                    // A missing channel or a null or empty program list gives the shared immutable
                    // empty list.
                    if (channel == null
                            || channel.getPrograms() == null
                            || channel.getPrograms().isEmpty()) {
                        programs = Collections.emptyList();
                    } else {
                        programs = new ArrayList<>(channel.getPrograms().size());

                        // The outer loop stops before the last program because each program ends
                        // where the next program with a start time begins. The last valid program
                        // therefore has no end and is dropped. For example, starts 100, 200 and
                        // 300 produce programs 100–200 and 200–300 only.
                        for (int programIndex = 0; programIndex < channel.getPrograms().size() - 1;
                                programIndex++) {
                            EpgResponse.EpgResponseProgram program =
                                    channel.getPrograms().get(programIndex);

                            if (program == null) {
                                Log.w(TAG,
                                        "Program from epg response is null : channelIndex="
                                                + channelIndex + ", programIndex=" + programIndex);
                                continue;
                            }

                            if (program.getStart() == null) {
                                Log.w(TAG,
                                        "Start time is null in program item from epg response: "
                                                + "channelIndex=" + channelIndex + ", programIndex="
                                                + programIndex);
                                continue;
                            }

                            // find the next program that has a start time
                            for (programIndex++; programIndex < channel.getPrograms().size();
                                    programIndex++) {
                                EpgResponse.EpgResponseProgram onGoingProgram =
                                        channel.getPrograms().get(programIndex);

                                if (onGoingProgram == null) {
                                    Log.w(TAG,
                                            "Program from epg response is null : channelIndex="
                                                    + channelIndex + ", programIndex="
                                                    + programIndex);
                                    continue;
                                }

                                if (onGoingProgram.getStart() == null) {
                                    Log.w(TAG,
                                            "Start time is null in program item from epg response: "
                                                    + "channelIndex=" + channelIndex
                                                    + ", programIndex="
                                                    + programIndex);
                                    continue;
                                }

                                programs.add(
                                        new EpgItemProgram(program.getId(),
                                                program.getStart(),
                                                onGoingProgram.getStart(),
                                                program.getExpiration(),
                                                program.getTitle()));
                                break;
                            }
                            // Steps back one so the outer increment lands on the program just used
                            // as the end, which then becomes the current program. With starts 100,
                            // null and 300 (size 3), program 0 ends at 300 and the index is left
                            // at 2. It is decremented to 1 and incremented back to 2, and since 2
                            // < 2 is false the loop stops. If no next program is found, the index
                            // ends at size and the outer loop also ends.
                            programIndex--;
                        }
                    }
                }

                programsList.add(programs);
            }

            return programsList;
        }

        /**
         * Checks the entry at startIndex first, then scans every entry and returns the first
         * non-null one whose id matches. It returns null when the list is null or nothing matches.
         */
        @Nullable
        EpgResponse.EpgResponseChannel getChannelById(int id, int startIndex,
                @Nullable List<EpgResponse.EpgResponseChannel> channels) {
            if (channels == null) {
                return null;
            }

            if (startIndex < channels.size()
                    && channels.get(startIndex) != null
                    && channels.get(startIndex).getId() == id) {
                return channels.get(startIndex);
            }

            for (EpgResponse.EpgResponseChannel channel : channels) {
                if (channel != null && channel.getId() == id) {
                    return channel;
                }
            }
            return null;
        }

        /**
         * Returns the program list at the index of the matching channel in cachedEpg, or null when
         * there is no cache or no match. The loop does not stop at the first match, so with
         * duplicate ids the last one wins.
         */
        private List<EpgItemProgram> getCachedProgramsForChannel(int channelId,
                @Nullable Epg cachedEpg) {
            if (cachedEpg == null) {
                return null;
            }

            List<EpgItemProgram> result = null;
            for (int i = 0; i < cachedEpg.getChannels().size(); i++) {
                if (cachedEpg.getChannels().get(i).getId() == channelId) {
                    result = cachedEpg.getPrograms().get(i);
                }
            }
            return result;
        }
    }
}
