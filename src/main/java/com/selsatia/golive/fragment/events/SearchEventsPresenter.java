/*
 * Runs a three-tab event search (finished, ongoing, upcoming). It asks the repository to load
 * results for the visible tab, and the repository answers through onPastEventsLoaded,
 * onOngoingEventsLoaded, onFutureEventsLoaded or onLoadListError. Each tab keeps its own cached
 * list, total count and scroll state. The past and future adapters both read one shared
 * adapterList, refilled from whichever cache is shown. A per-tab timestamp ties each cache to the
 * search time it was loaded for, so switching tabs can restore a cache instead of reloading.
 * initAdapters (through onViewCreated) must run before any list call, because cleanList and the
 * callbacks use the lists and adapters it creates.
 */
package com.selsatia.golive.fragment.events;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.selsatia.golive.App;
import com.selsatia.golive.adapter.FutureEventsAdapter;
import com.selsatia.golive.adapter.OngoingEventsAdapter;
import com.selsatia.golive.adapter.PastEventsAdapter;
import com.selsatia.golive.analytics.AnalyticsManager;
import com.selsatia.golive.data.Settings;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.data.model.SearchEventsRequest;
import com.selsatia.golive.data.model.SearchEventsResponse;
import com.selsatia.golive.model.Error;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.mvp.BasePresenter;
import com.selsatia.golive.ui.epg.model.EpgItemChannel;
import com.selsatia.golive.ui.epg.model.EpgItemProgram;
import com.selsatia.golive.utils.EpgReminderManager;

import java.util.ArrayList;
import java.util.Date;

class SearchEventsPresenter extends BasePresenter<SearchEventsContract.View> {

    private SearchEventsContract.Repository repository;
    /**
     * Tab whose list is on screen; load callbacks for any other tab only fill that tab's cache and
     * return.
     */
    SearchListType currentListType;

    String currentSearchText;
    /**
     * Time sent with every request, shared by all tabs; loadMore reuses it so later pages query
     * the same moment as page 1.
     */
    long searchTimeStamp;
    /**
     * The searchTimeStamp each tab's cache was loaded for; maybeRestoreCachedList reuses a cache
     * only while its stamp equals searchTimeStamp.
     */
    long pastTimeStamp;
    long upcomingTimeStamp;
    long ongoingTimeStamp;

    EpgReminderManager reminderManager;

    /**
     * Pages are 1-based; a page-1 response replaces a tab's cache, later pages append to it.
     */
    static final int FIRST_PAGE_NUMBER = 1;
    /**
     * Page size for past and upcoming requests, and the divisor in getCurrentPage.
     */
    private final int ELEMENTS_COUNT_ON_PAGE = 10;
    /**
     * Ongoing results arrive in a single response, so the scroll listener is reset as if one page
     * were loaded.
     */
    private final int ONGOING_EVENTS_PAGE_COUNT = 1;

    /**
     * Per-tab caches, filled by the callbacks even while another tab is shown.
     */
    ArrayList<EventItem> pastEventsList;
    ArrayList<EventItem> ongoingEventsList;
    ArrayList<EventItem> upcomingEventsList;
    /**
     * Shared backing list of the past and future adapters; it holds whichever of those tabs is
     * displayed.
     */
    private ArrayList<EventItem> adapterList;
    private PastEventsAdapter pastEventsAdapter;
    OngoingEventsAdapter ongoingEventsAdapter;
    private FutureEventsAdapter futureEventsAdapter;

    /**
     * Totals reported by the server, used to stop paging and for the list description.
     */
    private int totalPastEventsCount;
    private int totalOngoingEventsCount;
    private int totalUpcomingEventsCount;

    /**
     * Scroll state per tab, captured by saveListScrollY when leaving a tab and reapplied when its
     * cache is restored.
     */
    private Parcelable upcomingLvState;
    private Parcelable pastLvState;
    private Parcelable ongoingLvState;

    /**
     * Registers itself with the repository so load callbacks reach this instance, and starts on
     * the finished tab with an empty query.
     */
    SearchEventsPresenter(SearchEventsContract.View mvpView, SearchEventsContract.Repository repository) {
        super(mvpView);
        this.repository = repository;
        this.repository.setPresenter(this);
        currentListType = SearchListType.FINISHED;
        currentSearchText = "";
        reminderManager = new EpgReminderManager();
    }

    void setSearchText(String query) {
        currentSearchText = query;
    }

    String getSearchText() {
        return currentSearchText;
    }

    SearchListType getListType() {
        return currentListType;
    }

    void setListType(SearchListType listType) {
        currentListType = listType;
    }

    /**
     * Sets the shared time and also stamps the current tab's cache with it, so call it after
     * setListType when switching tabs.
     */
    void setTimeStamp(long timeStamp) {
        searchTimeStamp = timeStamp;
        switch (currentListType) {
            case FINISHED: {
                pastTimeStamp = timeStamp;
                break;
            }
            case UPCOMING: {
                upcomingTimeStamp = timeStamp;
                break;
            }
            case ONGOING: {
                ongoingTimeStamp = timeStamp;
                break;
            }
        }
    }

    void checkCurrentTab() {
        getMvpView().checkTab(currentListType);
    }

    /**
     * Refresh is enabled for any non-empty query, but a search only starts when there is a query;
     * search itself still rejects a one-character query.
     */
    void onViewCreated(Context context) {
        initAdapters(context);
        boolean viewRefreshable = currentSearchText != null && !currentSearchText.isEmpty();
        getMvpView().enableRefreshView(viewRefreshable);

        setTimeStamp(getCurrentTime());

        if (viewRefreshable) {
            getMvpView().showProgress();
            search(currentSearchText, searchTimeStamp, FIRST_PAGE_NUMBER);
        }
    }

    /**
     * The past and future adapters share adapterList, so their content changes with the tab; 50 is
     * only the initial capacity.
     */
    void initAdapters(Context context) {
        pastEventsList = new ArrayList<>(50);
        ongoingEventsList = new ArrayList<>(50);
        upcomingEventsList = new ArrayList<>(50);
        adapterList = new ArrayList<>(50);

        pastEventsAdapter = new PastEventsAdapter(context, adapterList);
        ongoingEventsAdapter = getMvpView().createOngoingAdapter(ongoingEventsList);
        futureEventsAdapter = new FutureEventsAdapter(context, adapterList);
    }

    /**
     * Order matters: scroll state is saved before setListType because saveListScrollY keys on the
     * old tab. Paging stays off until a restore or load re-enables it.
     */
    void changeChecked(SearchListType listType) {
        getMvpView().setScrollListenerEnabled(false);

        saveListScrollY();

        setListType(listType);
        cleanList();

        getMvpView().cleanListDescription();
        getMvpView().hideListFooterProgress();

        if (maybeRestoreCachedList()) return;

        getMvpView().showProgress();
        // Keeps the existing search time and stamps the new tab with it, so this tab's results
        // match the moment the other tabs were loaded for.
        setTimeStamp(searchTimeStamp);
        search(currentSearchText, searchTimeStamp, FIRST_PAGE_NUMBER);
    }

    /**
     * Takes a fresh time but stamps only the current tab, so the other tabs no longer match
     * searchTimeStamp and reload when next selected.
     */
    void refreshList() {

        getMvpView().setScrollListenerEnabled(false);

        cleanList();
        getMvpView().cleanListDescription();
        getMvpView().hideListFooterProgress();

        setTimeStamp(getCurrentTime());

        getMvpView().showProgress();
        search(currentSearchText, searchTimeStamp, FIRST_PAGE_NUMBER);
    }

    /**
     * Like refreshList, but with a new query; the other tabs' caches become stale because their
     * stamps differ.
     */
    void startSearch(String query) {

        getMvpView().setScrollListenerEnabled(false);
        cleanList();

        getMvpView().cleanListDescription();
        getMvpView().hideListFooterProgress();

        setTimeStamp(getCurrentTime());

        setSearchText(query);

        getMvpView().showProgress();
        search(currentSearchText, searchTimeStamp, FIRST_PAGE_NUMBER);
    }

    /**
     * The page number comes from the view's scroll listener; the time is reused so the new page
     * continues the same result set.
     */
    void loadMore(int page) {
        getMvpView().showListFooterProgress();
        search(currentSearchText, searchTimeStamp, page);
    }

    void cleanList() {
        adapterList.clear();
        pastEventsAdapter.notifyDataSetChanged();
        ongoingEventsAdapter.notifyDataSetChanged();
        futureEventsAdapter.notifyDataSetChanged();
    }

    /**
     * Queries shorter than two characters (null, "" or "a") send no request; the user sees a
     * message and the progress indicator is hidden. Ongoing loads ignore pageNumber.
     */
    void search(String query, long timeStamp, int pageNumber) {
        if (isValidQuery(query)) {
            getMvpView().setQuery(query);
            getMvpView().enableRefreshView(true);
            if (currentListType == SearchListType.FINISHED) {
                repository.startLoadPastEvents(query, timeStamp, pageNumber, ELEMENTS_COUNT_ON_PAGE);
            } else if (currentListType == SearchListType.ONGOING) {
                repository.startLoadOngoingEvents(query, timeStamp);
            } else if (currentListType == SearchListType.UPCOMING) {
                repository.startLoadFutureEvents(query, timeStamp, pageNumber, ELEMENTS_COUNT_ON_PAGE);
            }
            AnalyticsManager.getInstance().sendEvent("Catchup - Search", "Successful search");
            getMvpView().clearSearchFocus();
            getMvpView().requestTabFocus();
        } else {
            AnalyticsManager.getInstance().sendEvent("Catchup - Search", "Unsuccessful search - less then 2 symbols");
            getMvpView().showThatQueryNotValidMessage();
            getMvpView().hideProgress();
        }
    }

    /**
     * Example with total 23 and page size 10: page 1 caches 10 and shows the footer, page 2 brings
     * the cache to 20, and page 3 brings it to 23, where the footer is hidden.
     */
    void onPastEventsLoaded(SearchEventsRequest requestObject, SearchEventsResponse responseObject) {
        getMvpView().hideProgress();
        totalPastEventsCount = responseObject.getTotalCount();

        if (requestObject.getPageNumber() == FIRST_PAGE_NUMBER) {

            pastEventsList.clear();
            pastEventsList.addAll(responseObject.getItemList());
            // The user switched tabs while this load ran: the cache is kept for later restore, and
            // the visible list is left alone.
            if (currentListType != SearchListType.FINISHED) return;

            adapterList.clear();
            adapterList.addAll(responseObject.getItemList());

            getMvpView().setScrollListenerEnabled(true);
            getMvpView().resetListScrollListener(totalPastEventsCount, getCurrentPage(adapterList.size()));

            getMvpView().setListAdapter(pastEventsAdapter);
            getMvpView().setListDescription(currentSearchText, totalPastEventsCount);
            pastEventsAdapter.notifyDataSetChanged();

            // The footer is shown after the first page, but the check below hides it at once when
            // page 1 already holds everything, e.g. total 7.
            getMvpView().showListFooterProgress();
        } else if (pastEventsList.size() < totalPastEventsCount) {
            pastEventsList.addAll(responseObject.getItemList());
            if (currentListType != SearchListType.FINISHED) return;
            adapterList.addAll(responseObject.getItemList());
            pastEventsAdapter.notifyDataSetChanged();
        }

        if (pastEventsList.size() >= totalPastEventsCount) {
            getMvpView().hideListFooterProgress();
        }
    }

    /**
     * The whole ongoing result replaces the cache at once; the scroll listener stays disabled, so
     * loadMore never fires for this tab.
     */
    void onOngoingEventsLoaded(SearchEventsResponse responseObject) {
        getMvpView().hideProgress();
        getMvpView().hideListFooterProgress();
        totalOngoingEventsCount = responseObject.getTotalCount();

        ongoingEventsList.clear();
        ongoingEventsList.addAll(responseObject.getItemList());
        if (currentListType != SearchListType.ONGOING) return;

        adapterList.clear();
        adapterList.addAll(responseObject.getItemList());

        getMvpView().setScrollListenerEnabled(false);
        getMvpView().resetListScrollListener(totalOngoingEventsCount, ONGOING_EVENTS_PAGE_COUNT);

        getMvpView().setListAdapter(ongoingEventsAdapter);
        getMvpView().setListDescription(currentSearchText, totalOngoingEventsCount);
        ongoingEventsAdapter.notifyDataSetChanged();
    }

    /**
     * Mirrors onPastEventsLoaded for the upcoming tab, including the early return when another tab
     * is shown and the footer handling.
     */
    void onFutureEventsLoaded(SearchEventsRequest requestObject, SearchEventsResponse responseObject) {
        getMvpView().hideProgress();

        totalUpcomingEventsCount = responseObject.getTotalCount();

        if (requestObject.getPageNumber() == FIRST_PAGE_NUMBER) {

            upcomingEventsList.clear();
            upcomingEventsList.addAll(responseObject.getItemList());
            if (currentListType != SearchListType.UPCOMING) return;

            adapterList.clear();
            adapterList.addAll(responseObject.getItemList());

            getMvpView().setScrollListenerEnabled(true);
            getMvpView().resetListScrollListener(totalUpcomingEventsCount, getCurrentPage(adapterList.size()));

            getMvpView().setListAdapter(futureEventsAdapter);
            getMvpView().setListDescription(currentSearchText, totalUpcomingEventsCount);
            futureEventsAdapter.notifyDataSetChanged();

            getMvpView().showListFooterProgress();

        } else if (upcomingEventsList.size() < totalUpcomingEventsCount) {
            upcomingEventsList.addAll(responseObject.getItemList());
            if (currentListType != SearchListType.UPCOMING) return;
            adapterList.addAll(responseObject.getItemList());
            futureEventsAdapter.notifyDataSetChanged();
        }

        if (upcomingEventsList.size() >= totalUpcomingEventsCount) {
            getMvpView().hideListFooterProgress();
        }
    }

    /**
     * Returns false when the tab's cache was loaded for another search time or the query is
     * invalid; the caller then starts a new load.
     */
    boolean maybeRestoreCachedList() {
        if ((currentListType == SearchListType.FINISHED) && (searchTimeStamp == pastTimeStamp) && isValidQuery(currentSearchText)) {
            restoreCachedFinishedList();
            return true;
        } else if ((currentListType == SearchListType.UPCOMING) && (searchTimeStamp == upcomingTimeStamp) && isValidQuery(currentSearchText)) {
            restoreCachedUpcomingList();
            return true;
        } else if ((currentListType == SearchListType.ONGOING) && (searchTimeStamp == ongoingTimeStamp) && isValidQuery(currentSearchText)) {
            restoreCachedOngoingList();
            return true;
        }
        return false;
    }

    /**
     * Re-enables paging with the page count of the cache (e.g. 20 items gives page 2), so
     * scrolling continues past what was loaded.
     */
    void restoreCachedFinishedList() {
        adapterList.clear();
        adapterList.addAll(pastEventsList);

        getMvpView().setListAdapter(pastEventsAdapter);
        getMvpView().setListDescription(currentSearchText, totalPastEventsCount);
        pastEventsAdapter.notifyDataSetChanged();

        getMvpView().setListState(pastLvState);

        getMvpView().setScrollListenerEnabled(true);
        getMvpView().resetListScrollListener(totalPastEventsCount, getCurrentPage(adapterList.size()));
    }

    /**
     * Paging stays disabled here because ongoing results are never paged.
     */
    void restoreCachedOngoingList() {
        adapterList.clear();
        adapterList.addAll(ongoingEventsList);

        getMvpView().setListAdapter(ongoingEventsAdapter);
        getMvpView().setListDescription(currentSearchText, totalOngoingEventsCount);
        ongoingEventsAdapter.notifyDataSetChanged();

        getMvpView().setListState(ongoingLvState);

        getMvpView().setScrollListenerEnabled(false);
        getMvpView().resetListScrollListener(totalOngoingEventsCount, ONGOING_EVENTS_PAGE_COUNT);
    }

    void restoreCachedUpcomingList() {
        adapterList.clear();
        adapterList.addAll(upcomingEventsList);

        getMvpView().setListAdapter(futureEventsAdapter);
        getMvpView().setListDescription(currentSearchText, totalUpcomingEventsCount);
        futureEventsAdapter.notifyDataSetChanged();

        getMvpView().setListState(upcomingLvState);

        getMvpView().setScrollListenerEnabled(true);
        getMvpView().resetListScrollListener(totalUpcomingEventsCount, getCurrentPage(adapterList.size()));
    }

    /**
     * Clears both progress indicators; the caches keep what they held.
     */
    void onLoadListError(Error.Codes errorCode) {
        getMvpView().hideProgress();
        getMvpView().hideListFooterProgress();
        getMvpView().showErrorDialog(errorCode);
    }

    /**
     * At least two characters are required.
     */
    boolean isValidQuery(String text) {
        return text != null && text.length() > 1;
    }

    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Only a null list type reaches the throwing branch, since the enum has three values.
     */
    void onStop() {
        getMvpView().removeViewSelection();
        if (currentListType == SearchListType.FINISHED) {
            pastEventsAdapter.notifyDataSetChanged();
        } else if (currentListType == SearchListType.ONGOING) {
            ongoingEventsAdapter.notifyDataSetChanged();
        } else if (currentListType == SearchListType.UPCOMING) {
            futureEventsAdapter.notifyDataSetChanged();
        } else {
            throw new IllegalArgumentException("Illegal SearchListType: " + currentListType);
        }
    }

    /**
     * Integer division, floored and never below 1: 0 items give 1, 9 give 1, 25 give 2.
     */
    private int getCurrentPage(int size) {
        return Math.max(1, size / ELEMENTS_COUNT_ON_PAGE);
    }

    /**
     * Must run while currentListType is still the tab being left.
     */
    void saveListScrollY() {
        if (currentListType == SearchListType.FINISHED) {
            pastLvState = getMvpView().getListState();
        } else if (currentListType == SearchListType.UPCOMING) {
            upcomingLvState = getMvpView().getListState();
        } else if (currentListType == SearchListType.ONGOING) {
            ongoingLvState = getMvpView().getListState();
        } else {
            throw new IllegalArgumentException("Illegal SearchListType: " + currentListType);
        }
    }

    /**
     * Finished events open catch-up playback only once they have ended. Upcoming events toggle a
     * reminder only before they start, and are ignored on a TV dongle. Ongoing events open the
     * live channel while they still run.
     */
    void onItemClick(Context context, EventItem eventItem) {
        if (currentListType == SearchListType.FINISHED) {
            if (eventItem.getStop().getTime() < getCurrentTime()) {
                getMvpView().goToCatchupFullscreen(eventItem, Settings.getInstance(App.getContext()));
            } else {
                getMvpView().showErrorDialog(Error.Codes.UNSPECIFIED_ERROR);
            }
        } else if (currentListType == SearchListType.UPCOMING) {
            if (App.isTvDongle()) return;
            if (eventItem.isHasReminder()) {
                if (getCurrentTime() < eventItem.getStart().getTime()) {
                    removeReminder(context, eventItem);
                } else {
                    getMvpView().showErrorDialog(Error.Codes.TV_GUIDE_CAN_NOT_UNSUBSCRIBE);
                }
            } else {
                if (getCurrentTime() < eventItem.getStart().getTime()) {
                    createReminder(context, eventItem);
                } else {
                    getMvpView().showErrorDialog(Error.Codes.TV_GUIDE_CAN_NOT_SET_REMINDER);
                }
            }
        } else if (currentListType == SearchListType.ONGOING) {
            if (eventItem.getStop().getTime() > getCurrentTime()) {
                getMvpView().goToLiveFullscreen(eventItem.getChannelId(), Settings.getInstance(context));
            } else {
                getMvpView().showErrorDialog(Error.Codes.EVENT_IS_FINISHED);
            }
        } else {
            throw new IllegalArgumentException("Unexpected list type");
        }
    }

    /**
     * The item is flagged first so the program built from it carries the reminder flag. An alarm
     * is set for the program start and saved, then the list row and the EPG view are updated.
     */
    void createReminder(Context context, EventItem eventItem) {
        eventItem.setReminder(true);

        EpgItemChannel epgItemChannel = new EpgItemChannel(eventItem.getChannelId(), eventItem.getChannelName(), eventItem.getChannelLogo());
        EpgItemProgram epgItemProgram = new EpgItemProgram(eventItem.getId(), eventItem.getStart(), eventItem.getStop(), eventItem.getExpiryTime(), eventItem.getTitle());
        epgItemProgram.setReminder(eventItem.isHasReminder());

        Intent notifyIntent = reminderManager.createReminderBroadcastIntent(context, epgItemChannel, epgItemProgram);
        reminderManager.setReminder(context, notifyIntent, epgItemProgram.getStartMillis());
        reminderManager.saveReminderToDb(context, epgItemChannel, epgItemProgram);

        updateEventReminder(epgItemChannel, epgItemProgram);
    }

    /**
     * Cancels with an intent built from the same channel and program data as createReminder, then
     * deletes the stored reminder and updates both views.
     */
    void removeReminder(Context context, EventItem eventItem) {
        eventItem.setReminder(false);

        EpgItemChannel epgItemChannel = new EpgItemChannel(eventItem.getChannelId(), eventItem.getChannelName(), eventItem.getChannelLogo());
        EpgItemProgram epgItemProgram = new EpgItemProgram(eventItem.getId(), eventItem.getStart(), eventItem.getStop(), eventItem.getExpiryTime(), eventItem.getTitle());
        epgItemProgram.setReminder(eventItem.isHasReminder());

        Intent notifyIntent = reminderManager.createReminderBroadcastIntent(context, epgItemChannel, epgItemProgram);
        reminderManager.cancelReminder(context, notifyIntent);
        reminderManager.removeReminderFromDb(context, epgItemChannel, epgItemProgram);

        updateEventReminder(epgItemChannel, epgItemProgram);
    }

    /**
     * Builds the channel, program and event models the info dialog shows. The final dialog flag is
     * true only on the ongoing tab.
     */
    void onItemLongClick(EventItem eventItem) {
        EpgItemChannel channel = new EpgItemChannel(eventItem.getChannelId(), eventItem.getChannelName(), eventItem.getChannelLogo());
        EpgItemProgram program = new EpgItemProgram(eventItem.getId(), eventItem.getStart(), eventItem.getStop(), eventItem.getExpiryTime(), eventItem.getTitle());
        program.setReminder(eventItem.isHasReminder());
        EpgEventResponse event = new EpgEventResponse(
                eventItem.getId(),
                eventItem.getDescription(),
                eventItem.getThumbUrl(),
                eventItem.getVideoUrlAndroid(),
                eventItem.getVideoUrlIos(),
                new Date(0));

        // This runs before the ongoing check, so an event matching no case throws here even on the
        // ongoing tab.
        int targetDialogType = getTargetDialogType(eventItem);
        if (currentListType == SearchListType.ONGOING && eventItem.getStop().getTime() < getCurrentTime()) {
            getMvpView().showErrorDialog(Error.Codes.EVENT_IS_FINISHED);
            return;
        }
        if (currentListType == SearchListType.ONGOING) {
            getMvpView().showEventInfoDialog(channel, program, event, targetDialogType, true);
        } else {
            getMvpView().showEventInfoDialog(channel, program, event, targetDialogType, false);
        }
    }

    // 2: not started yet, 1: running or still in the catch-up window, 0: expired
    int getTargetDialogType(EventItem eventItem) {
        if (eventItem.getStart().getTime() > getCurrentTime()) {
            return 2;
        }
        // Each branch reads the clock again. Example: start 100, stop 200, expiry 300, now 250
        // fails this test, then passes the next one and returns 1.
        if (eventItem.getStop().getTime() > getCurrentTime() && eventItem.getStart().getTime() < getCurrentTime()) {
            return 1;
        }
        if ((eventItem.getStop().getTime() < getCurrentTime()) && (eventItem.getExpiryTime().getTime() > getCurrentTime())) {
            return 1;
        }
        if ((eventItem.getStop().getTime() < getCurrentTime()) && (eventItem.getExpiryTime().getTime() <= getCurrentTime())) {
            return 0;
        }
        // Reached when a boundary equals the current time exactly, e.g. start or stop equal to
        // now, since the tests use strict comparisons.
        throw new IllegalStateException("Can't find event type");
    }

    /**
     * Finds the shown row by channel id and event id. With no match, eventItem stays null and the
     * view gets index -1; the EPG view is updated either way.
     */
    void updateEventReminder(EpgItemChannel epgItemChannel, EpgItemProgram epgItemProgram) {
        EventItem eventItem = null;
        for (EventItem item : adapterList) {
            if ((epgItemChannel.getId() == item.getChannelId()) && (epgItemProgram.getId() == item.getId())) {
                item.setReminder(epgItemProgram.isHasReminder());
                eventItem = item;
                break;
            }
        }

        getMvpView().updateItemViewReminder(adapterList.indexOf(eventItem), eventItem);
        getMvpView().updateEpgReminder(epgItemChannel, epgItemProgram);
    }
}
