/*
 * Callback that RetryingManager invokes on its handler's thread for each scheduled attempt.
 */
package com.selsatia.golive.model;

public interface OnAttemptConnectionListener {

    void onAttempt();
}
