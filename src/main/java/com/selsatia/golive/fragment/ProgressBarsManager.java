/*
 * Tracks the program progress bars of channel list rows in a SparseArray keyed by channel id,
 * holding them through weak references. addProgressBar tags each bar with its channel id, and the
 * list's recycler callback drops entries as rows go to the scrap heap. tick returns the ids whose
 * bar is still tagged for the same channel, pruning entries whose bar was reused for another
 * channel. The excluded channel is skipped by tick and has its progress pushed directly through
 * setPastTime.
 */
package com.selsatia.golive.fragment;

import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.selsatia.golive.R;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.model.Program;
import com.selsatia.golive.utils.TimeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

// Keeps weak references to the program progress bars of the channel list rows, keyed by channel id.
public class ProgressBarsManager implements AbsListView.RecyclerListener {
    private final SparseArray<WeakReference<ProgressBar>> array = new SparseArray<>();
    /**
     * -1 means no channel is excluded; both excludeChannel and setPastTime overwrite it.
     */
    private int excludedChannelId = -1;

    public void addProgressBar(Channel channel, ProgressBar progressBar) {
        synchronized (array) {
            progressBar.setTag(R.id.row_channel_id, channel.getId());
            array.put(channel.getId(), new WeakReference<>(progressBar));
        }
    }

    private void initProgressBar(Channel channel, ProgressBar progressBar) {
        long systemTimeMs = TimeManager.getInstance().getNormalizedTime();
        Program currentProgram = channel.getCurrentProgram(systemTimeMs);

        // The maximum is the current program's duration and the progress is its elapsed time, so
        // the bar fills as past time over duration.
        progressBar.setMax((int) currentProgram.getDuration(true));
        progressBar.setProgress((int) currentProgram.getPastTime(systemTimeMs, true));
    }

    public void removeProgressBar(int channelId) {
        synchronized (array) {
            WeakReference<ProgressBar> progressBarWeakReference = array.get(channelId);
            ProgressBar progressBar = null;
            // The entry is dropped when the reference is missing or cleared, or when the bar now
            // carries another channel's tag; a bar still tagged with channelId keeps its entry.
            if (progressBarWeakReference != null) {
                progressBar = progressBarWeakReference.get();
                if (progressBar != null) {
                    // Unboxing assumes the tag set by addProgressBar is present on any bar held
                    // here.
                    int removedChannelId = (Integer) progressBar.getTag(R.id.row_channel_id);
                    if (removedChannelId != channelId) {
                        array.remove(channelId);
                    }
                } else {
                    array.remove(channelId);
                }
            } else {
                array.remove(channelId);
            }
        }
    }

    public void removeProgressBar(View view) {
        Integer channelId = (Integer) view.getTag(R.id.row_channel_id);
        if (channelId != null)
            removeProgressBar(channelId);
    }

    public ArrayList<Integer> tick() {
        ArrayList<Integer> res = new ArrayList<>();
        synchronized (array) {
            for (int i = 0, size = array.size(); i < size; i++) {
                int idx = array.keyAt(i);
                WeakReference<ProgressBar> progressBarWeakReference = array.valueAt(i);
                // Entries whose bar was collected are neither reported nor removed here.
                if (idx == excludedChannelId || progressBarWeakReference == null)
                    continue;
                ProgressBar progressBar = progressBarWeakReference.get();
                if (progressBar != null) {
                    Integer channelId = (Integer) progressBar.getTag(R.id.row_channel_id);
                    if (channelId != null && channelId == idx) {
                        res.add(channelId);
                    } else {
                        // removeAt shifts later entries down by one, so i and size are decremented
                        // so the next entry at this index is still visited.
                        array.removeAt(i);        //progressBar no longer belongs to this channel
                        --i;
                        --size;
                    }
                }
            }
        }
        return res;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        removeProgressBar(view);
    }

    public void excludeChannel(int excludedChannelId) {
        this.excludedChannelId = excludedChannelId;
    }

    public void setPastTime(int excludedChannelId, int pastTime) {
        this.excludedChannelId = excludedChannelId;
        // Also marks this channel as excluded, so tick stops reporting it; this lookup runs
        // outside the lock.
        WeakReference<ProgressBar> progressBarWeakReference = array.get(excludedChannelId);
        if (progressBarWeakReference != null) {
            ProgressBar progressBar = progressBarWeakReference.get();
            if (progressBar != null)
                progressBar.setProgress(pastTime);
        }
    }
}
