package com.selsatia.golive.dpad;

import com.selsatia.golive.GuideActivity;
import com.selsatia.golive.MenuManager;

/**
 * Fallback navigation of GuideActivity for screens without a navigation of their own (and for the
 * key-up events of the TV guide and popular screens): it only lets Right close the open side
 * menu. Everything else is left to the default handling.
 */
public class StubDpadNavigation extends SideMenuDpadNavigation {

    private final GuideActivity activity;

    public StubDpadNavigation(GuideActivity activity) {
        this.activity = activity;
    }

    @Override
    MenuManager getMenuManager() {
        return activity.getMenuManager();
    }
}
