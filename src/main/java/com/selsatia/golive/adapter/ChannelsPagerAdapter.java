/*
 * Maps an effectively endless pager position onto the channel list and serves one
 * ChannelInformationFragment per page, reusing detached fragments it finds by tag. instantiateItem
 * and destroyItem add their attach, add and detach steps to one shared transaction that is opened
 * on first use; finishUpdate commits it and runs it at once, so these calls must fall between the
 * pager's startUpdate and finishUpdate. setPrimaryItem tracks the page in focus, moving visibility
 * hints and the play button to it. The view state is stored both here and in
 * ChannelInformationFragment's static field. The adapter saves no state of its own.
 */
package com.selsatia.golive.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selsatia.golive.fragment.ChannelInformationFragment;
import com.selsatia.golive.model.Channel;
import com.selsatia.golive.ui.player.VideoPlayerView;
import com.selsatia.golive.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for view pager which display channels info in two-side scrolling
 * behaviour. The page count is virtually endless and positions are mapped
 * onto the real channel list; fragments are attached and detached instead of
 * being recreated.
 */
public class ChannelsPagerAdapter extends PagerAdapter {

    private static final String TAG = "ChannelsPagerAdapter";

    private ArrayList<Channel> channels;
    /**
     * Local copy of the last view state applied, compared in updateFragmentsViewState to skip
     * repeated updates.
     */
    private int fragmentViewState;
    /**
     * Open transaction shared by instantiateItem and destroyItem. It is null whenever no update is
     * in progress.
     */
    private FragmentTransaction curTransaction = null;
    /**
     * Fragment last passed to setPrimaryItem. It stays null until the pager picks a primary page.
     */
    private Fragment currentPrimaryItem = null;
    private final FragmentManager fragmentManager;
    private View.OnClickListener playBtnListener;
    private WeakReference<VideoPlayerView> videoPlayerViewWeakReference;
    /**
     * Width of a single page as a fraction of the pager width.
     */
    private static final float NORMAL_WIDTH = 0.89f;

    /**
     * @param fragmentManager {@link FragmentManager}
     * @param channels {@link ArrayList} list of channel
     * @param listener {@link View.OnClickListener} will be set to play button
     */
    public ChannelsPagerAdapter(FragmentManager fragmentManager, ArrayList<Channel> channels,
                                View.OnClickListener listener) {
        this.fragmentManager = fragmentManager;
        this.channels = channels;
        this.playBtnListener = listener;
        // Every adapter starts in the logo state, whatever static state ChannelInformationFragment
        // holds from earlier use.
        this.fragmentViewState = ChannelInformationFragment.SHOW_CHANNEL_LOGO_STATE;
    }

    /**
     * @param viewId switcher id
     * @param itemId item id
     * @param position item postion
     * @return reused fragment name
     */
    private static String makeFragmentName(int viewId, long itemId, long position) {
        // Only position % 10 goes into the tag, so with the same channel id and container,
        // positions 5 and 15 share one tag. The fragment built for one is re-attached for the
        // other instead of a new one being created, once it is detached.
        return "android:switcher:" + viewId + ":" + itemId + ":" + position % 10;
    }

    private int getRealCount() {
        return channels == null ? 0 : channels.size();
    }

    /**
     * Use to get start position of view pager.
     *
     * @return int.
     */
    public int getStartPosition() {
        // An empty or null list gives 0, and newItem then builds a fragment with no channel.
        if (channels == null || channels.isEmpty()) {
            return 0;
        } else {
            // Picks a position near the middle of the range that is a whole multiple of the
            // channel count, so the first page shows channel 0 and the user can scroll far in both
            // directions. With 3 channels: 2147483647 / 6 = 357913941, times 3 = 1073741823, and
            // 1073741823 % 3 = 0.
            return Integer.MAX_VALUE / (channels.size() * 2) * channels.size();
        }
    }

    private Fragment newItem(int position) {
        // Reduces the virtual position to a list index. For example, with 3 channels, position
        // 1073741824 gives index 1. When the list is empty, -1 is passed and getVirtualItem
        // handles that case.
        return getVirtualItem(getRealCount() > 0 ? position % getRealCount() : -1);
    }

    private ChannelInformationFragment getVirtualItem(int position) {
        Log.d(TAG, "#getVirtualItem with " + this.fragmentViewState);
        if (getRealCount() == 0) {
            return ChannelInformationFragment.newInstance(null);
        }
        // An index outside the list falls back to the first channel instead of failing.
        if (position < 0 || position >= getRealCount()) {
            return ChannelInformationFragment.newInstance(channels.get(0));
        } else {
            return ChannelInformationFragment.newInstance(channels.get(position));
        }
    }

    /**
     * Updating size for current views.
     *
     * @param viewState new view state for the channel fragments.
     */
    public void updateFragmentsViewState(int viewState) {
        // The update is skipped when the state is unchanged. Otherwise the static state is set
        // first, so fragments created later pick it up, and then every ChannelInformationFragment
        // that the manager holds is refreshed.
        if (fragmentViewState == viewState) {
            return;
        }
        this.fragmentViewState = viewState;
        ChannelInformationFragment.setFragmentViewState(viewState);

        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null) {
            return;
        }
        final int size = fragments.size();
        for (int i = 0; i < size; i++) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof ChannelInformationFragment) {
                ((ChannelInformationFragment) fragment).updateViewState();
            }
        }
    }

    private long getItemId(int position) {
        if (channels != null && getRealCount() > 0) {
            // Math.abs keeps the index in range for negative positions. For example, -4 % 3 = -1,
            // which becomes 1. The channel id becomes part of the fragment tag.
            int pos = Math.abs(position % getRealCount());
            return channels.get(pos).getId();
        } else {
            // With no channels, every tag is built from id -1.
            return -1;
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public int getCount() {
        // Reports the largest possible page count so the pager never reaches an end. Real pages
        // repeat every channel-count positions.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment;
        // The transaction is opened lazily and left open so that all page changes in one pager
        // pass are committed together in finishUpdate.
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        long itemId = getItemId(position);

        String tag = makeFragmentName(container.getId(), itemId, position);
        fragment = fragmentManager.findFragmentByTag(tag);
        // A detached fragment under the same tag is re-attached. If no fragment has that tag, or
        // the one found is still attached, a new fragment is added under the tag.
        if (fragment != null && fragment.isDetached()) {
            curTransaction.attach(fragment);
        } else {
            fragment = newItem(position);
            curTransaction.add(container.getId(), fragment,
                    makeFragmentName(container.getId(), itemId, position));
        }
        if (fragment instanceof ChannelInformationFragment) {
            ChannelInformationFragment channelFragment = (ChannelInformationFragment) fragment;
            // The player reference and play listener are set on every instantiation, so
            // re-attached fragments also get the latest values.
            channelFragment.setVideoPlayerViewWeakReference(videoPlayerViewWeakReference);
            channelFragment.setPlayBtnListener(playBtnListener);
        } else {
            Log.e(TAG, "instantiateItem() partially failed, check the code");
        }
        // Pages other than the primary one start with menus and the user-visible hint off.
        // setPrimaryItem later turns them on for the page in focus.
        if (fragment != currentPrimaryItem && fragment != null) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        // Detach rather than remove keeps the fragment in the manager, so instantiateItem can find
        // it by tag and re-attach it.
        curTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem instanceof ChannelInformationFragment) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
                ((ChannelInformationFragment) currentPrimaryItem).setIsCurrent(false);

                // The static view state decides whether play buttons are shown. Only in
                // SHOW_PLAY_BTN_STATE is the button hidden on the old page and shown on the new
                // one.
                if (ChannelInformationFragment.getFragmentViewState() == ChannelInformationFragment.SHOW_PLAY_BTN_STATE) {
                    // Hide the play button of the previous item in the micro view state.
                    if ((((ChannelInformationFragment) currentPrimaryItem).getBtnPlay() != null)) {
                        ((ChannelInformationFragment) currentPrimaryItem).getBtnPlay()
                                .setVisibility(View.GONE);
                    }
                }
            }
            if (fragment instanceof ChannelInformationFragment) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
                ((ChannelInformationFragment) fragment).setIsCurrent(true);

                if (ChannelInformationFragment.getFragmentViewState() == ChannelInformationFragment.SHOW_PLAY_BTN_STATE) {
                    if (((ChannelInformationFragment) fragment).getBtnPlay() != null) {
                        ((ChannelInformationFragment) fragment).getBtnPlay()
                                .setVisibility(View.VISIBLE);
                    }
                }
            }
            currentPrimaryItem = fragment;
        }
    }

    /**
     * Return {@link Fragment} current position.
     *
     * @return {@link Fragment}
     */
    public Fragment getCurrentItem() {
        return currentPrimaryItem;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            // commitAllowingStateLoss lets the commit go through even after the host has saved its
            // state. executePendingTransactions then runs it immediately, so the fragment views
            // exist when the pager calls isViewFromObject.
            curTransaction.commitAllowingStateLoss();
            curTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches when the view belongs to that fragment. This only works once finishUpdate
        // has run the transaction.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved, and restoreState ignores its input, so the pager rebuilds its pages
        // after recreation.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every page, so
        // channel changes are always picked up.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public float getPageWidth(int position) {
        // A width below 1 lets part of the next page show beside the current one.
        return NORMAL_WIDTH;
    }

    public void setVideoPlayerViewWeakReference(VideoPlayerView videoPlayerViewWeakReference) {
        // Only fragments instantiated after this call receive the new reference. Pages already
        // shown keep the previous one until they are instantiated again.
        this.videoPlayerViewWeakReference = new WeakReference<>(videoPlayerViewWeakReference);
    }
}
