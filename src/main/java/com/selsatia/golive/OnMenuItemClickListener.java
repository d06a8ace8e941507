/*
 * Receives the MenuItem constant that was tapped in a MenuManager menu.
 */
package com.selsatia.golive;

public interface OnMenuItemClickListener {
    void onMenuItemClick(MenuManager.MenuItem item);
}
