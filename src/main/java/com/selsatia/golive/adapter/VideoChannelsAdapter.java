/*
 * Extends the channel list so the expanded row plays video in one shared VideoPlayerView.
 * Expanding a row either moves that player into the row's video container or, when none exists,
 * creates one after layout or when the expand animation ends; collapsing stops the player, removes
 * it and clears the channel in the VideoPlayer singleton. The player and touch listeners are only
 * stored by their setters and applied when a player is created, so they must be set beforehand to
 * reach it. A row's parent is flagged through setTransientState while it hosts the player.
 */
package com.selsatia.golive.adapter;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selsatia.golive.App;
import com.selsatia.golive.R;
import com.selsatia.golive.cast.CastManager;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.player.VideoPlayer;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;

import java.util.ArrayList;

public class VideoChannelsAdapter extends BaseChannelsAdapter {
    public static final String TAG = VideoChannelsAdapter.class.getName();

    /**
     * The one player shared by all rows; null whenever no player exists, and set back to null by
     * stopVideoPlayer.
     */
    private VideoPlayerView playerView;

    private VideoPlayerView.ProgressListener playerProgressListener;
    private VideoPlayer.PlayerErrorListener playerErrorListener;
    private VideoPlayerView.ScreenModeChanger playerScreenModeChangerListener;
    private View.OnTouchListener playerTouchListener;

    /**
     * Giving the player a click listener makes it clickable, so taps are consumed by the player
     * and do not reach the list row beneath it.
     */
    private View.OnClickListener nopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // no operation for clicks...
        }
    };

    public VideoChannelsAdapter(Context context, ArrayList<Channel> objects) {
        super(context, objects);
    }

    public void setPlayerListeners(VideoPlayerView.ProgressListener playerProgressListener,
                                   VideoPlayer.PlayerErrorListener playerErrorListener,
                                   VideoPlayerView.ScreenModeChanger playerScreenModeChangerListener) {
        this.playerProgressListener = playerProgressListener;
        this.playerErrorListener = playerErrorListener;
        this.playerScreenModeChangerListener = playerScreenModeChangerListener;
    }

    public void setPlayerTouchListener(View.OnTouchListener playerTouchListener) {
        this.playerTouchListener = playerTouchListener;
    }

    @Override
    protected View.OnClickListener createPlayClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyNewChannelSelected(v);
            }
        };
    }

    // fill ViewHolder with the video container
    @Override
    protected void fillHolder(ViewHolder holder, View container) {
        super.fillHolder(holder, container);

        holder.videoContainer = (FrameLayout) container.findViewById(R.id.preview_image_container);
    }

    @Override
    protected void expandNewView(final ViewHolder holder, final View container, final int position, int itemIndex, int top) {
        super.expandNewView(holder, container, position, itemIndex, top);

        // An existing player is moved rather than rebuilt: it is detached from its old row and
        // added again only when the target container differs.
        if (playerView != null) {
            ViewGroup playerOldParent = (ViewGroup) playerView.getParent();
            if (holder.videoContainer != playerOldParent) {
                if (playerOldParent != null) {
                    removeVideoPlayerFromContainer(playerOldParent, playerView);
                }

                addVideoPlayerToContainer(holder.videoContainer, playerView);
            }
        } else {
            // Create the VideoPlayerView after the view state has been initialized.
            container.post(new Runnable() {
                @Override
                public void run() {
                    // Posting defers creation until after layout, since addVideoPlayerToContainer
                    // sizes the player from the container width, which could still be zero here.
                    createPlayerView(holder.videoContainer, position);
                }
            });
        }
    }

    /**
     * updateActiveView re-binds the expanded view with the channel's programs
     * after the given referenceEventId
     */
    public void updateActiveView(int referenceEventId) {
        // Returns silently when there is no expanded row, its reference yields null, either tag is
        // missing, or findChannel no longer knows the id; otherwise only the programs after
        // referenceEventId are bound.
        if (expandedViewReference != null) {
            View expandedView = expandedViewReference.get();

            if (expandedView != null) {
                ViewHolder holder = (ViewHolder) expandedView.getTag(R.id.row_channel_view_holder);
                Integer id = (Integer) expandedView.getTag(R.id.row_channel_id);

                if (holder != null && id != null) {
                    Channel channel = findChannel(id);

                    if (channel != null) {
                        android.util.Pair<Program, Program> afterChannelPrograms = channel.getProgramsAfter(referenceEventId);
                        fillViewByData(expandedView, holder, channel, afterChannelPrograms);
                    }
                }
            }
        }
    }

    /**
     * updatePlayerInformation updates information for VideoPlayer
     */
    public void updatePlayerInformation(ArrayList<Channel> channels) {
        Log.d(TAG, "VideoChannelsAdapter updatePlayerInformation!");

        if (playerView != null) {
            Channel channel = playerView.getChannel();

            if (channel != null) {
                // Each channel whose id matches the player's current channel is pushed to the
                // player so it shows the refreshed object; nothing happens without a player or its
                // channel.
                for (int i = 0, channelsSize = channels.size(); i < channelsSize; i++) {
                    if (channel.getId() == channels.get(i).getId()) {
                        playerView.updateChannel(channels.get(i));
                    }
                }
            }
        }
    }

    @Override
    protected CollapseAnimationListener createCollapseListener(ViewGroup programPreview, View row, boolean isForceCollapse) {
        return new VideoCollapseAnimationListener(programPreview, row, isForceCollapse);
    }

    @Override
    protected ExpandAnimationListener createExpandListener(ViewGroup programPreview, View row) {
        return new VideoExpandAnimationListener(programPreview, row);
    }

    @Override
    protected void loadImagePreview(int position, ImageView ivChannelImagePreview) {
        // Instead of loading a picture, the preview is darkened with a multiply color filter.
        ivChannelImagePreview.setColorFilter(ContextCompat.getColor(getContext(), R.color.channels_list_preview_black_color),
                PorterDuff.Mode.MULTIPLY);
    }

    private class VideoExpandAnimationListener extends ExpandAnimationListener {
        final Integer id;

        VideoExpandAnimationListener(ViewGroup programPreview, View row) {
            super(programPreview, row);
            // The row tag is read as an Integer and later passed to createPlayerView as the
            // adapter position, so the row must carry one.
            id = (Integer) row.getTag();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // UI changes are done once the expand animation has ended.
            stopVideoPlayer();
            // Any previous player is stopped first, then a new one is built in the preview's
            // parent, which must be a FrameLayout.
            FrameLayout container = (FrameLayout) programPreview.getParent();
            createPlayerView(container, id);
        }
    }

    private class VideoCollapseAnimationListener extends CollapseAnimationListener {
        boolean isForceCollapse;

        VideoCollapseAnimationListener(ViewGroup programPreview, View row, boolean isForceCollapse) {
            super(programPreview, row);
            this.isForceCollapse = isForceCollapse;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // Only an ordinary collapse disconnects casting and disables the global cast button; a
            // forced collapse skips both but still stops the player and clears the VideoPlayer
            // channel.
            if (!isForceCollapse) {
                if (CastManager.getInstance(App.getContext()).isCastConnected()) {
                    CastManager.getInstance(App.getContext()).disconnect();
                }

                VideoPlayer.getInstance(App.getContext()).setGlobalCastBtnEnabled(false);
            }

            stopVideoPlayer();
            VideoPlayer.getInstance(App.getContext()).destroyChannel();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Selection is reset only after the base listener has finished its own collapse
            // handling.
            if (selectedListener != null) {
                selectedListener.resetSelection();
            }
        }
    }

    //----------------------------------------------------- Work with views -------------------------------------------//

    private void addVideoPlayerToContainer(ViewGroup container, View player) {
        // Height follows width at 16:9, so a 720-pixel-wide container gets a player about 405
        // pixels tall.
        int itemWidth = container.getWidth();
        // 16:9 aspect ratio
        int height = (int) (itemWidth / 1.7777778F);

        container.addView(player, new FrameLayout.LayoutParams(itemWidth, height));
        // The container's parent row stays flagged as transient while it hosts the player;
        // removeVideoPlayerFromContainer clears the flag.
        setTransientState((View) container.getParent(), true);
    }

    private void removeVideoPlayerFromContainer(ViewGroup container, View player) {
        if (container != null && player != null) {
            container.removeView(player);
            setTransientState((View) container.getParent(), false);
        }
    }

    private void createPlayerView(FrameLayout container, int position) {
        playerView = new VideoPlayerView(getContext());
        playerView.setId(R.id.row_channel_player_view);
        playerView.setLightScreenControlsMode();
        playerView.setTag(position);
        // Focus is disabled so the player does not take focus from the list rows.
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);

        if (channelsUpdaterReference != null) {
            playerView.setChannelsUpdater(channelsUpdaterReference.get());
        }

        playerView.setOnClickListener(nopClickListener);
        playerView.setOnTouchListener(playerTouchListener);

        playerView.setProgressListener(playerProgressListener);
        playerView.setErrorListener(playerErrorListener);
        playerView.setScreenModeChanger(playerScreenModeChangerListener);

        // A leftover VideoPlayerView in the container is removed before the new one is added.
        clearPlayerContainer(container);
        addVideoPlayerToContainer(container, playerView);

        Channel channel = getItem(position);

        playerView.maybeChangeChannel(channel);

        // The selection listener gets the position and channel id only when a channel exists at
        // that position.
        if (selectedListener != null && channel != null) {
            selectedListener.onChannelSelected(position, channel.getId());
        }
    }

    private void clearPlayerContainer(ViewGroup container) {
        // Nothing is removed unless the container holds more than one child, so a lone child stays
        // in place.
        if (container.getChildCount() > 1) {
            for (int i = 0; i < container.getChildCount(); i++) {
                if (container.getChildAt(i) instanceof VideoPlayerView) {
                    container.removeViewAt(i);
                }
            }
        }
    }

    private void stopVideoPlayer() {
        if (playerView != null) {
            FrameLayout container = (FrameLayout) playerView.getParent();
            if (container != null) {
                removeVideoPlayerFromContainer(container, playerView);
                setTransientState((View) container.getParent(), false);
            }

            playerView.stopAndUnbindView();
            // Unbinding above happens in every case, but playback is stopped only when the
            // VideoPlayer singleton reports no catch-up playing.
            if (!VideoPlayer.getInstance(App.getContext()).isCatchupPlaying()) {
                playerView.stopPlayer();
            }
            // Clearing the field makes the next expand build a new player instead of moving this
            // one.
            playerView = null;
        }
    }

    public void setProgramProgress(int channelId) {
        // Leaves exactly one channel expanded, then rebinds each visible row by passing its
        // current child to getView; with first and last visible positions 10 and 14, children 0 to
        // 4 are rebound as positions 10 to 14.
        expanded.clear();
        expanded.put(channelId, true);

        int index;
        int firstVisPos = listView.getFirstVisiblePosition();
        int lastVisPos = listView.getLastVisiblePosition();
        View view;

        for (index = firstVisPos; index <= lastVisPos; index++) {
            view = listView.getChildAt(index - firstVisPos);
            getView(index, view, listView);
        }

        listView.setItemChecked(findChannelPosition(channelId), true);

        // The player's cast screen follows whether a cast session is connected at this moment.
        if (playerView != null) {
            if (CastManager.getInstance(getContext()).isCastConnected()) {
                playerView.showCastScreen(true);
            } else {
                playerView.showCastScreen(false);
            }
        }
    }

    /**
     * Returns null when no player exists.
     */
    public Program getProgram() {
        return playerView != null ? playerView.getProgram() : null;
    }

    public VideoPlayerView getPlayerView() {
        return playerView;
    }
}
