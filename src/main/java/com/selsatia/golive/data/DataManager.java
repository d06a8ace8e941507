package com.selsatia.golive.data;

import android.content.Context;

import com.selsatia.golive.App;
import com.selsatia.golive.data.model.EpgEventResponse;
import com.selsatia.golive.data.model.EpgRequest;
import com.selsatia.golive.data.model.EpgResponse;
import com.selsatia.golive.data.model.PopularListTypeResponse;
import com.selsatia.golive.data.model.SearchEventsRequest;
import com.selsatia.golive.data.model.SearchEventsResponse;
import com.selsatia.golive.data.service.AccountIdMessage;
import com.selsatia.golive.data.service.DataService;
import com.selsatia.golive.data.service.ImageService;
import com.selsatia.golive.model.Authdata;
import com.selsatia.golive.model.BasToken;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.CheckVersionRequest;
import com.selsatia.golive.model.CheckVersionResponse;
import com.selsatia.golive.model.Device;
import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.model.LicenseServerUrl;
import com.selsatia.golive.model.LiveMode;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.model.ServiceDevice;
import com.selsatia.golive.model.StartoverBehavior;
import com.selsatia.golive.model.Thumb;
import com.selsatia.golive.model.User;
import com.selsatia.golive.model.UsingStatisticsRequest;
import com.selsatia.golive.utils.Log;
import com.selsatia.golive.utils.image.ImageDownloadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Manager to communicate with service. Also interacts with secure storage (to save credentials)
 * and works with cache.
 */
public class DataManager {

    /**
     * Double-checked locking in getInstance depends on this field being volatile, so other threads
     * never see a half-built instance.
     */
    private static volatile DataManager instance = null;

    private Cache cache;
    protected DataService dataService;
    protected ImageService imageService;
    private final SecureStorage secureStorage;
    private Settings settings;
    private final ZoomThumbsCache zoomThumbsCache;
    /**
     * Semaphore is used to return an error just immediately
     * if the limit for async tasks in {@link #getThumbs(int, int, long, long)}
     * has been exceeded
     */
    private Semaphore zoomScrubImageSemaphore = new Semaphore(5);

    /**
     * The saved token goes into dataService right away, so a restarted app sends requests as the
     * stored user. If Cache throws UnsatisfiedLinkError it is only logged, and cache stays null.
     */
    protected DataManager(Context context) {
        dataService = new DataService(context);
        imageService = new ImageService(context);
        secureStorage = new SecureStorage(context);
        dataService.setBasToken(secureStorage.loadBasToken());
        try {
            cache = new Cache(context);
        } catch (UnsatisfiedLinkError e) {
            Log.e(DataManager.class.getName(), "error in constructor", e);
        }
        settings = Settings.getInstance(context);
        zoomThumbsCache = new ZoomThumbsCache();
    }

    /**
     * Only the context from the first call is used; contexts passed later are ignored.
     */
    public static DataManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager(context);
                }
            }
        }
        return instance;
    }

    public Cache getCache() {
        return cache;
    }

    /**
     * Replaces both services so they use the current backend URL. Unlike the constructor, this
     * does not copy the saved token into the new dataService. Code that locks on dataService locks
     * whichever instance is current at that moment.
     */
    public void updateBackendUrl() {
        dataService = new DataService(App.getContext());
        imageService = new ImageService(App.getContext());
    }

    /**
     * Determine whether user is authorized or not. Works with secure storage.
     *
     * @return true if user is already authorized
     */
    public boolean isAuthorized() {
        return getSavedBasToken() != null;
    }

    public BasToken getSavedBasToken() {
        return secureStorage.loadBasToken();
    }

    /**
     * Automatically retrieves current user id from secure storage.
     *
     * @return user id value if available, null otherwise
     */
    public AccountIdMessage getCurrentUserId() {
        return secureStorage.loadAccountIdData();
    }

    /**
     * Wipes the previous user's data first, under the same lock used by token refresh and logout.
     * The user name is saved only if dataService.login returns without throwing. The token is not
     * persisted here; saveCurrentBasToken does that.
     */
    public void login(final User user) throws LoadDataException {
        synchronized (dataService) {
            cleanData();
            dataService.login(user);
            //if everything is ok
            settings.saveCurrentUserName(user.name);
        }
    }

    public void saveCurrentBasToken() {
        synchronized (dataService) {
            //once we successfully signed in, we should save credentials
            secureStorage.save(dataService.getCurrentBasToken());
        }
    }

    /**
     * updateIfExist writes only when a token is already stored, so a refresh that finishes after
     * logout does not restore credentials.
     */
    public void refreshToken(String basToken) throws LoadDataException {
        synchronized (dataService) {
            BasToken refreshedToken = dataService.refreshToken(basToken);
            //once we got a new token, it should be saved
            secureStorage.updateIfExist(refreshedToken);
        }
    }

    public void refreshCurrentToken() throws LoadDataException {
        synchronized (dataService) {
            BasToken refreshedToken = dataService.refreshCurrentToken();
            //once we got a new token, it should be saved
            secureStorage.updateIfExist(refreshedToken);
        }
    }

    /**
     * Updates current device id saved in storage
     *
     * @throws LoadDataException
     */
    public void initDevice(Device device) throws LoadDataException {
        // A null reply keeps the account id that is already stored.
        AccountIdMessage accountId = dataService.initDevice(device);
        if (accountId != null) {
            secureStorage.save(accountId);
        }
    }

    /**
     * Reloads when the cached channels are not valid, and always when called from background.
     */
    public ArrayList<Channel> getChannels(boolean callFromBackground)
            throws LoadDataException {
        if (!cache.isContainValidChannels() || callFromBackground) {
            // if data isn't relevant, it is need to reload
            ArrayList<Channel> channels = dataService.getChannels();
            // The channel count is stored only for a non-empty reply, so an empty reply keeps the
            // previous count.
            if (!channels.isEmpty()) {
                Settings.getInstance(App.getContext()).setChannelCount(channels.size());
            }
            // CATCHUP must become STARTOVER before the next loop runs, so those channels also get
            // a default behaviour there.
            for (Channel channel : channels) {
                if (channel.getLiveMode() == LiveMode.CATCHUP) {
                    channel.setLiveMode(LiveMode.STARTOVER);
                }
            }
            // A STARTOVER channel whose behaviour is neither INCREASING nor CONSTANT, null
            // included, falls back to INCREASING.
            for (Channel channel : channels) {
                if (channel.getLiveMode() == LiveMode.STARTOVER) {
                    if (!(channel.getStartoverBehavior() == StartoverBehavior.INCREASING ||
                            channel.getStartoverBehavior() == StartoverBehavior.CONSTANT)) {
                        channel.setStartoverBehavior(StartoverBehavior.INCREASING);
                    }
                }
            }
            for (Channel channel : channels) {
                ImageDownloadManager.preloadChannelLogo(App.getContext(), channel.getLogoImageUrl());
            }
            synchronized (cache) {
                cache.save(channels);
            }
        }
        // return data from cache whether data reloaded or not
        // because it possible that cache value updated by another thread
        return cache.getChannels();
    }

    /**
     * Returns past events.
     *
     * @param request
     * @throws LoadDataException
     */
    public SearchEventsResponse searchPastEvents(SearchEventsRequest request) throws LoadDataException {
        return dataService.searchPastEvents(request);
    }

    /**
     * Returns future events.
     *
     * @param request
     * @throws LoadDataException
     */
    public SearchEventsResponse searchFutureEvents(SearchEventsRequest request) throws LoadDataException {
        return dataService.searchFutureEvents(request);
    }

    /**
     * Returns popular events.
     *
     * @param filter
     * @throws LoadDataException
     */
    public ArrayList<EventItem> popularEvents(String filter) throws LoadDataException {
        return dataService.getPopularEvents(filter);
    }

    public ArrayList<PopularListTypeResponse> popularListTypes() throws LoadDataException {
        return dataService.getPopularListTypes();
    }

    public Authdata getAuthdata() throws LoadDataException {
        return dataService.getAuthdata();
    }

    /**
     * Reads only the cache and never loads from the network. Returns null when no channels are
     * cached.
     */
    public Channel getChannel(int channelId) {
        if (cache.isContainNotnullChannels()) {
            return cache.getChannel(channelId);
        }
        return null;
    }

    public boolean containUnexpiredChannels() {
        return cache.isContainValidChannels();
    }

    public Program getProgram(int channelId, int programId) {
        Channel channel = getChannel(channelId);
        if (channel != null) {
            return channel.getProgram(programId);
        }

        return null;
    }

    /**
     * An empty user name means no current user. The token in dataService is reset along with
     * storage, so later requests are not sent as the old user. The error-dialog flag is reset so
     * the dialog can appear again for the next user.
     */
    private void cleanData() {
        settings.saveCurrentUserName("");
        //when user already logged out we need to clean data
        secureStorage.clearUserData();
        cache.clean();
        dataService.setBasToken(null);
        zoomThumbsCache.clean();
        settings.setWasGetChannelsErrorDialogShown(false);
    }

    /**
     * Makes logout using service. Also removes all secured data
     *
     * @throws LoadDataException
     */
    public void logout(String cxDeviceId) throws LoadDataException {
        // cleanData runs in finally, so local data is wiped even if the server logout fails. The
        // exception still reaches the caller.
        synchronized (dataService) {
            try {
                dataService.logout(cxDeviceId);
            } finally {
                cleanData();
            }
        }
    }

    public String getPreviewImageName(int channelId) {
        return imageService.getPreviewImageName(channelId);
    }

    public Thumb getThumb(int channelId) {
        return imageService.getThumb(channelId);
    }

    /**
     * Obtain the thumbs from a certain time interval.
     * Non-empty lists of at most three thumbs are cached.
     *
     * @param channelId the id of the channel
     * @return the sorted list of thumbs
     * @throws LoadDataException
     */
    public ArrayList<Thumb> getThumbs(int channelId, int count, long startDate, long endDate)
            throws LoadDataException {

        // At most five getThumbs calls run at once. A sixth fails at once with RESOURCE_NOT_FOUND
        // rather than waiting.
        if (!zoomScrubImageSemaphore.tryAcquire()) {
            throw new LoadDataException(com.selsatia.golive.model.Error.Codes.RESOURCE_NOT_FOUND);
        }
        // The permit is released in finally, so a failed fetch does not use up a slot.
        try {
            ArrayList<Thumb> thumbs;
            String key = zoomThumbsCache.getKey(channelId, count, startDate, endDate);
            if (zoomThumbsCache.containsKey(key)) {
                thumbs = zoomThumbsCache.get(key);
            } else {
                thumbs = imageService.getThumbs(channelId, count, startDate, endDate);
                // The list is sorted before it is cached, so cached and fresh results come back in
                // the same order. A null result is returned as is.
                if (thumbs != null) {
                    Collections.sort(thumbs);
                }
                // Only lists of 1 to 3 thumbs are cached. Empty and larger lists are fetched again
                // on every call.
                if (thumbs != null && !thumbs.isEmpty() && thumbs.size() <= 3) {
                    zoomThumbsCache.save(key, thumbs);
                }
            }
            return thumbs;
        } finally {
            zoomScrubImageSemaphore.release();
        }
    }

    public ArrayList<ServiceDevice> getDevices() throws LoadDataException {
        return dataService.getDevices();
    }

    public void deleteDevice(ServiceDevice device) throws LoadDataException {
        dataService.deleteDevice(device.getCxDeviceId());
    }

    public CheckVersionResponse checkVersion(CheckVersionRequest request) throws LoadDataException {
        return dataService.checkVersion(request);
    }

    public void sendUsingStatistics(UsingStatisticsRequest request) throws LoadDataException {
        dataService.sendUsingStatistics(request);
    }

    public void channelsPositionsUpdated() {
        cache.channelsPositionsUpdated();
    }

    public void loadLicenseServerUrl() throws LoadDataException {
        LicenseServerUrl urlHolder = dataService.getLicenseServerUrl();
        secureStorage.saveLicenseServerUrl(urlHolder.licenseServerUrl);
    }

    public String getLicenseServerUrl() {
        return secureStorage.loadLicenseServerUrl();
    }

    public EpgResponse getEpg(List<Integer> ids) throws LoadDataException {
        return dataService.getEpg(new EpgRequest(ids));
    }

    public EpgEventResponse getEpgEvent(int channelId, int eventId) throws LoadDataException {
        return dataService.getEpgEvent(channelId, eventId);
    }
}
