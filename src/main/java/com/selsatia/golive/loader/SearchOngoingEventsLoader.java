/*
 * Searches the channel list for programs airing at the request's time whose titles match the
 * query, and builds the response from those channels locally. Each match becomes an event item
 * that carries its channel's id, name and logo. The worker thread is held weakly while the load
 * runs so onReset can interrupt it. A timestamp that cannot be parsed turns into a
 * LoadDataException with an unspecified error.
 */
package com.selsatia.golive.loader;

import android.content.Context;
import android.support.annotation.NonNull;

import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.data.LoadDataException;
import com.selsatia.golive.data.model.SearchEventsRequest;
import com.selsatia.golive.data.model.SearchEventsResponse;
import com.selsatia.golive.data.service.ServiceConstants;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.utils.Log;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class SearchOngoingEventsLoader extends BaseAuthLoader<SearchEventsResponse> {

    private static final String TAG = SearchOngoingEventsLoader.class.getSimpleName();

    private final SearchEventsRequest request;
    private WeakReference<Thread> backgroundThread = new WeakReference<>(null);

    public SearchOngoingEventsLoader(Context context, SearchEventsRequest request) {
        super(context);
        this.request = request;
    }

    @Override
    public LoadingResult<SearchEventsResponse> performAuthorizedLoad() throws LoadDataException {
        backgroundThread = new WeakReference<>(Thread.currentThread());
        try {
            // Channels come from the data layer with the flag set to false, and each one already
            // carries its programs.
            List<Channel> channelsList = DataManager.getInstance(getContext()).getChannels(false);
            SearchEventsResponse response = searchOngoingChannels(channelsList, request.getQuery(), request.getTimeStamp());

            return new LoadingResult<>(response);
        } finally {
            backgroundThread = new WeakReference<>(null);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        Thread thread = backgroundThread.get();
        if (thread != null) {
            thread.interrupt();
        }
    }

    private SearchEventsResponse searchOngoingChannels(List<Channel> channelsList, String text, String stringDate) throws LoadDataException {
        long date = parseTimeStamp(stringDate);
        text = text.toLowerCase();
        // The query is split on runs of whitespace. For example, "Evening  News" becomes
        // ["evening", "news"] and takes the multi-word branch. An empty query gives [""], which
        // takes the single-word branch, where every word starts with "", so every airing program
        // matches.
        String[] textWords = text.split("\\s+");
        // Only an initial capacity hint. The list grows as needed.
        ArrayList<EventItem> items = new ArrayList<>(channelsList.size() / 2);
        if (textWords.length == 1) {
            for (Channel channel : channelsList) {
                List<Program> eventItems = channel.getPrograms();
                for (Program item : eventItems) {
                    // The airing window is half-open, so a program whose stop equals the search
                    // time is not airing.
                    if (item.getStart().getTime() <= date && item.getStop().getTime() > date) {
                        String[] titleWords = item.getTitle().split("\\s+");
                        for (String word : titleWords) {
                            // Prefix match on any title word. For example, "new" matches "The News
                            // Hour" through the word "News". Each program is added once at most.
                            if (word.toLowerCase().startsWith(textWords[0])) {
                                items.add(toEventItem(channel, item));
                                break;
                            }
                        }
                        // Only the first airing program in a channel's list is checked, whether or
                        // not it matched, so each channel adds one item at most.
                        break;
                    }
                }

            }
        } else if (textWords.length > 1) {
            for (Channel channel : channelsList) {
                List<Program> eventItems = channel.getPrograms();
                for (Program item : eventItems) {
                    if (item.getStart().getTime() <= date && item.getStop().getTime() > date) {
                        // The whole trimmed query must appear in the lowercased title.
                        // Non-matching airing programs are skipped, and the scan stops at the
                        // first match in the channel.
                        if (item.getTitle().toLowerCase().contains(text.trim())) {
                            items.add(toEventItem(channel, item));
                            break;
                        }
                    }
                }

            }
        }
        // The total count is the number of items found locally.
        return new SearchEventsResponse(items.size(), items);
    }

    private EventItem toEventItem(@NonNull Channel channel, @NonNull Program program) {
        EventItem item = new EventItem();

        item.setChannelId(channel.getId());
        item.setChannelName(channel.getName());
        item.setChannelLogo(channel.getLogoImageUrl());

        item.setId(program.getId());
        item.setTitle(program.getTitle());
        item.setDescription(program.getDescription());
        item.setStart(program.getStart());
        item.setStop(program.getStop());
        item.setVideoUrlAndroid(program.getVideoUrlAndroid());
        item.setVideoUrlIos(program.getVideoUrlIos());
        // Expiry is set to one day from the moment the item is built, not from the program's
        // times.
        item.setExpiryTime(DateTime.now().plusDays(1).toDate());
        // Reminders start off for every item built here.
        item.setReminder(false);
        return item;
    }

    private long parseTimeStamp(String timeStamp) throws LoadDataException {
        try {
            return ServiceConstants.OUTPUT_DATE_FORMATTER.get().parse(timeStamp).getTime();
        } catch (ParseException e) {
            Log.e(TAG, "Parse timestamp date exception");
            throw new LoadDataException(com.selsatia.golive.model.Error.Codes.UNSPECIFIED_ERROR);
        }
    }

}
