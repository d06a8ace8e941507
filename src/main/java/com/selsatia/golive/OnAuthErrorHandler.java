package com.selsatia.golive;

/**
 * Implemented by components that can handle an authentication error.
 */
public interface OnAuthErrorHandler {

    /**
     * Called when an authentication error occurs.
     */
    void onAuthError();
}
