/*
 * Holds the channel list in memory, along with an id-to-channel map and the earliest token expiry
 * among the last saved channels, and backs it with a SnappyDB store opened at construction. When
 * the in-memory list is empty, save first loads it from the store under a key built from the
 * current user name, then either fills it with the incoming channels or merges them in. The list
 * is written back only when channelsPositionsUpdated is called. The same store also keeps
 * arbitrary Serializable values by key through save and load.
 */
package com.selsatia.golive.data;

import android.content.Context;

import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.ChannelBean;
import com.selsatia.golive.utils.Log;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {

    private static final String TAG = Cache.class.getName();

    private static final String PERSISTENT_STORAGE_NAME = "channels_list.db";
    /**
     * Per-user key for the stored list; the %s is filled with the current user name.
     */
    private static final String CHANNELS_LIST = "channels_list_%s";

    private Settings settings;

    /**
     * Id lookup sharing its Channel objects with the channels list; null until the first save and
     * after clean.
     */
    private ConcurrentHashMap<Integer, Channel> channelsHeap;
    /**
     * Earliest token expiry from the most recent save; isContainValidChannels compares it with the
     * current time.
     */
    private Date earliestExpireDate;
    private ArrayList<Channel> channels;

    /**
     * Stays null if opening fails; every storage method then returns without touching disk.
     */
    private DB persistentStorage;

    public Cache(Context c) {
        settings = Settings.getInstance(c);

        earliestExpireDate = null;
        channels = new ArrayList<>();

        channelsHeap = null;

        try {
            persistentStorage = DBFactory.open(c, PERSISTENT_STORAGE_NAME);
        } catch (SnappydbException e) {
            Log.e(TAG, "Cache db open failed; e = ", e);
        }
    }

    public void save(ArrayList<Channel> channels) {

        // An empty cache is filled from disk first, so channels and order stored in an earlier
        // session survive the merge.
        if (this.channels == null || this.channels.isEmpty()) {
            this.channels = loadFromPersistentStorage();
            if (this.channels != null && !this.channels.isEmpty()) {
                initChannelsHeap(this.channels);
            }
        }

        // Still empty after the disk load: the incoming channels are taken in and indexed;
        // otherwise they are merged into the existing list.
        if (this.channels == null || this.channels.isEmpty()) {
            if (this.channels == null) {
                this.channels = channels;
            } else {
                this.channels.addAll(channels);
            }
            initChannelsHeap(channels);
        } else {
            updateChannelsInformation(channels);
        }

        // The expiry is taken from the incoming list only; a null or empty list leaves the
        // previous value.
        initEarliestExpireDate(channels);
    }

    private void initEarliestExpireDate(ArrayList<Channel> channels) {
        if (channels == null || channels.isEmpty()) {
            return;
        }

        // Linear scan for the smallest expiry, e.g. expiries at T+3h, T+1h and T+2h give T+1h.
        earliestExpireDate = channels.get(0).getTokenExpire();
        int channelsAmount = channels.size();
        for (int i = 1; i < channelsAmount; i++) {
            if (earliestExpireDate.after(channels.get(i).getTokenExpire())) {
                earliestExpireDate = channels.get(i).getTokenExpire();
            }
        }
    }

    /**
     * Replaces the map with a fresh one; null or empty input gives an empty map, so getChannel
     * then returns null for every id.
     */
    private void initChannelsHeap(ArrayList<Channel> channels) {
        if (channels != null && !channels.isEmpty()) {
            int channelsAmount = channels.size();
            channelsHeap = new ConcurrentHashMap<>(channelsAmount);

            for (int i = 0; i < channelsAmount; i++) {
                Channel channel = channels.get(i);
                channelsHeap.put(channel.getId(), channel);
            }
        } else {
            channelsHeap = new ConcurrentHashMap<>(1);
        }
    }

    private void updateChannelsInformation(ArrayList<Channel> newChannels) {
        if (channels == null || newChannels == null) {
            return;
        }

        // retainAll and contains rely on Channel.equals to drop cached channels absent from the
        // new list.
        channels.retainAll(newChannels);

        if (channelsHeap != null && !channelsHeap.isEmpty()) {
            // Removing while iterating is allowed because ConcurrentHashMap iterators are weakly
            // consistent and do not throw ConcurrentModificationException.
            for (Channel ch : channelsHeap.values()) {
                if (!newChannels.contains(ch)) {
                    channelsHeap.remove(ch.getId());
                }
            }
        }

        // With an empty new list, retainAll has already emptied the list, and the map is emptied
        // too.
        if (newChannels.isEmpty()) {
            if (channelsHeap != null) {
                channelsHeap.clear();
            }
            return;
        }

        int newChannelsAmount = newChannels.size();

        if (channelsHeap == null) {
            channelsHeap = new ConcurrentHashMap<>(newChannelsAmount);
        }


        for (int i = 0; i < newChannelsAmount; i++) {
            Channel newChannel = newChannels.get(i);
            Channel oldChannel = channelsHeap.get(newChannel.getId());

            // A known channel is updated in place, so the object already held in the list and map
            // keeps its identity.
            if (oldChannel != null) {
                oldChannel.update(newChannel);
            } else {
                // New channels go to the top when channels have been reordered; otherwise to their
                // index in the incoming list, capped at the list's end, e.g. index 5 in a list of
                // 2 becomes 2.
                if (settings.isReorderedChannels()) {
                    channels.add(0, newChannel);
                } else {
                    channels.add(Math.min(i, channels.size()), newChannel);
                }
                channelsHeap.put(newChannel.getId(), newChannel);
            }
        }
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    /**
     * True only with a non-empty list and an earliest token expiry still in the future.
     */
    public boolean isContainValidChannels() {
        boolean isValid = channels != null && !channels.isEmpty();

        isValid = isValid && (earliestExpireDate != null && earliestExpireDate.after(new Date()));

        return isValid;
    }

    /**
     * Same as isContainValidChannels without the expiry check.
     */
    public boolean isContainNotnullChannels() {
        return channels != null && !channels.isEmpty();
    }

    public Channel getChannel(int id) {
        if (channelsHeap != null) {
            return channelsHeap.get(id);
        } else {
            return null;
        }
    }

    /**
     * Clears memory only; the list stored on disk stays and is reloaded by the next save.
     */
    public void clean() {
        earliestExpireDate = null;
        channels = new ArrayList<>();

        channelsHeap = null;
    }

    private String getChannelsListName() {
        return String.format(CHANNELS_LIST, settings.getCurrentUserName());
    }

    /**
     * Never returns null: a missing key, closed store or read error gives an empty list.
     */
    private ArrayList<Channel> loadFromPersistentStorage(){
        try {
            if (persistentStorage != null && persistentStorage.isOpen() && persistentStorage.exists(getChannelsListName())) {
                ChannelBean[] channelBeens = persistentStorage.getArray(getChannelsListName(), ChannelBean.class);
                if(channelBeens != null) {
                    ArrayList<Channel> channels = new ArrayList<>(channelBeens.length);
                    for (int i = 0; i < channelBeens.length; i++) {
                        channels.add(channelBeens[i].generateChannel());
                    }
                    return channels;
                }
            }
        } catch (SnappydbException e) {
            Log.e(TAG, "loadFromPersistentStorage failed; e = ", e);
        }
        return new ArrayList<>(0);
    }

    /**
     * Deletes the old key and writes the list as ChannelBean entries; a null or empty list only
     * deletes it.
     */
    private void saveToPersistentStorage(ArrayList<Channel> savedChannels){
        if (persistentStorage == null) {
            return;
        }
        if(savedChannels != null && !savedChannels.isEmpty()) {
            try {
                if(persistentStorage.exists(getChannelsListName())) {
                    persistentStorage.del(getChannelsListName());
                }
                ChannelBean[] channels = new ChannelBean[savedChannels.size()];
                for (int i=0; i <  savedChannels.size(); i++) {
                    channels[i] = new ChannelBean(savedChannels.get(i));
                }
                persistentStorage.put(getChannelsListName(), channels);
            } catch (SnappydbException e) {
                Log.e(TAG, "saveToPersistentStorage failed; e = ", e);
            }
        } else {
            try {
                if(persistentStorage.exists(getChannelsListName())) {
                    persistentStorage.del(getChannelsListName());
                }
            } catch (SnappydbException e) {
                Log.e(TAG, "saveToPersistentStorage failed; e = ", e);
            }
        }

    }

    public void channelsPositionsUpdated() {
        saveToPersistentStorage(channels);
    }

    /**
     * A null value deletes the key; otherwise any previous value is deleted before the new one is
     * written.
     */
    public void save(String key, Serializable data){
        if (persistentStorage == null) {
            return;
        }
        try {
            if(data != null) {
                if (persistentStorage.exists(key)) {
                    persistentStorage.del(key);
                }
                persistentStorage.put(key, data);
            } else if (persistentStorage.exists(key)) {
                persistentStorage.del(key);
            }
        } catch (SnappydbException e) {
            Log.e(TAG, "#save() failed; e = ", e);
        }
    }

    /**
     * Returns null when the store is missing or closed, the key is absent, or the read fails.
     */
    public <S extends Serializable> S load(String key, Class<S> returnType){
        try {
            if (persistentStorage != null && persistentStorage.isOpen() && persistentStorage.exists(key)) {
                return persistentStorage.get(key, returnType);
            }
        } catch (SnappydbException e) {
            Log.e(TAG, "#load() failed; e = ", e);
        }
        return null;
    }

}
