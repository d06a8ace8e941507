package com.selsatia.client.integrationlayer.api;

import android.support.annotation.NonNull;

/**
 * A simple interface to acquire an authentication token for DRM license acquiring.
 */
public interface DrmTokenAcquirer {
    /**
     * @return the authentication token
     */
    @NonNull
    String acquireAuthenticationToken();
}
