/*
 * Process-wide static slot for the current VideoPlayerManager. Callers set and read it;
 * destroyPlayer destroys the held player and clears the slot, doing nothing when it is empty.
 */
package com.selsatia.golive.player;

import com.selsatia.client.integrationlayer.api.VideoPlayerManager;

public class PlayerHolder {
    private static VideoPlayerManager player;

    private PlayerHolder() {
        throw new IllegalAccessError("Utility class");
    }

    public static VideoPlayerManager getPlayer() {
        return player;
    }

    public static void setPlayer(VideoPlayerManager player) {
        PlayerHolder.player = player;
    }

    public static void destroyPlayer() {
        if (player != null) {
            player.destroyPlayer();
            player = null;
        }
    }
}
