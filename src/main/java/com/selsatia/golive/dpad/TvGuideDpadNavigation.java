package com.selsatia.golive.dpad;

import android.view.KeyEvent;

import com.selsatia.golive.MenuManager;
import com.selsatia.golive.fragment.tvguide.TvGuideFragment;

/**
 * TV guide (EPG grid): Left from the menu button opens the side menu, Right closes it. Back while
 * a programme cell has the focus moves the focus up to the grid's jump-to-now control instead of
 * leaving the screen. Moving through the grid and clicking a cell use the default focus handling
 * and the grid's own focus search.
 */
public class TvGuideDpadNavigation extends SideMenuDpadNavigation {

    private final TvGuideFragment fragment;

    public TvGuideDpadNavigation(TvGuideFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    MenuManager getMenuManager() {
        return fragment.getActivity() == null ? null : fragment.getMenuManager();
    }

    @Override
    boolean canOpenMenu() {
        return fragment.canOpenMenu();
    }

    @Override
    boolean processScreenKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled() && fragment.isEpgProgramItemFocused()) {
            fragment.requestFocusForJumpToNowView();
            return true;
        }
        return false;
    }
}
