package com.selsatia.golive.dpad;

import com.selsatia.golive.MenuManager;
import com.selsatia.golive.fragment.events.PopularEventsFragment;

/**
 * Popular events screen: Left from the menu icon or the events list opens the side menu, Right
 * closes it. Moving through the tabs and the list and clicking a row use the default focus
 * handling.
 */
public class PopularDpadNavigation extends SideMenuDpadNavigation {

    private final PopularEventsFragment fragment;

    public PopularDpadNavigation(PopularEventsFragment fragment) {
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
}
