package com.selsatia.golive.dpad;

import android.view.KeyEvent;

import com.selsatia.golive.MenuManager;
import com.selsatia.golive.fragment.TabletGuideFragment;

/**
 * Channel guide (tablet layout) outside fullscreen. The channel list keeps the focus as a whole
 * and marks one row as focused: Up and Down move that row (at either end of the list the key is
 * left to the default focus search), Centre/Enter makes the focused row the selected channel,
 * which the pager then plays, and Left goes to the buttons under the video. Left from those
 * buttons opens the side menu, Right closes it.
 */
public class ChannelListDpadNavigation extends SideMenuDpadNavigation {

    private TabletGuideFragment fragment;

    public void setFragment(TabletGuideFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    MenuManager getMenuManager() {
        return fragment == null || fragment.getActivity() == null ? null : fragment.getMenuManager();
    }

    @Override
    boolean canOpenMenu() {
        return fragment.canOpenMenu();
    }

    @Override
    boolean processScreenKeyDown(int keyCode, KeyEvent event) {
        if (fragment == null || !fragment.isListFocused()) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return fragment.focusChannelUp();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return fragment.focusChannelDown();
            case KeyEvent.KEYCODE_DPAD_LEFT:
                fragment.requestBtnsAreaFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // acted on at key up
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean processOnKeyUpEvent(int keyCode, KeyEvent event) {
        if (fragment == null || !isCenterKey(keyCode) || !fragment.isListFocused()) {
            return false;
        }
        MenuManager menuManager = getMenuManager();
        if (menuManager != null && menuManager.isOpen()) {
            return false;
        }
        if (!event.isCanceled()) {
            fragment.selectFocusedChannel();
        }
        return true;
    }
}
