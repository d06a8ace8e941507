/*
 * Persists the standalone player's last channel and program progress through DataManager's cache,
 * each under its own fixed key, and loads them back by class.
 */
package com.selsatia.golive.player.store;

import android.content.Context;

import com.selsatia.golive.data.Cache;
import com.selsatia.golive.data.DataManager;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.StandalonePlayerProgramProgress;

public class VideoPlayerStateStore {
    private static final String PLAYER_CHANNEL_KEY = "player_channel";
    private static final String PLAYER_PROGRESS_KEY = "player_progress";
    private Cache storage;

    public VideoPlayerStateStore(Context context) {
        // The cache is fetched once at construction and reused by every call.
        this.storage = DataManager.getInstance(context).getCache();
    }

    public void saveChannel(Channel channel) {
        storage.save(PLAYER_CHANNEL_KEY, channel);
    }

    public void savePlayerProgress(StandalonePlayerProgramProgress progress) {
        storage.save(PLAYER_PROGRESS_KEY, progress);
    }

    public Channel getChannel() {
        return storage.load(PLAYER_CHANNEL_KEY, Channel.class);
    }

    public StandalonePlayerProgramProgress getPlayerProgress() {
        return storage.load(PLAYER_PROGRESS_KEY, StandalonePlayerProgramProgress.class);
    }

    /**
     * Passes null for both keys, so the saved channel is cleared along with the progress.
     */
    public void clearPlayerProgress() {
        saveChannel(null);
        savePlayerProgress(null);
    }
}
