package com.selsatia.golive.fragment;

/**
 * Lets a caller ask an implementer to move focus to its view.
 */
public interface Focusable {

    /**
     * Send request to the focusable view to be focused.
     */
    void requestFocus();
}
