package com.selsatia.golive.dpad;

import android.support.annotation.Nullable;
import android.view.KeyEvent;

import com.selsatia.golive.MenuManager;

/**
 * Navigation of a GuideActivity screen with the side menu on its left. While the menu is open its
 * items hold the focus: Up and Down move between them by default and Right closes the menu (the
 * activity's menu listener then gives the focus back to the screen). While it is closed, Left
 * opens it when the screen allows that, and every other key goes to processScreenKeyDown.
 */
abstract class SideMenuDpadNavigation implements DpadNavigable {

    @Nullable
    abstract MenuManager getMenuManager();

    /**
     * Whether Left should open the side menu now, i.e. the focus is at the screen's left edge.
     */
    boolean canOpenMenu() {
        return false;
    }

    boolean processScreenKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean processOnKeyDownEvent(int keyCode, KeyEvent event) {
        MenuManager menuManager = getMenuManager();
        if (menuManager != null && menuManager.isOpen()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                menuManager.closeMenu();
                return true;
            }
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && menuManager != null && canOpenMenu()) {
            menuManager.openMenu();
            return true;
        }
        return processScreenKeyDown(keyCode, event);
    }

    @Override
    public boolean processOnKeyUpEvent(int keyCode, KeyEvent event) {
        return false;
    }

    static boolean isCenterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
    }
}
