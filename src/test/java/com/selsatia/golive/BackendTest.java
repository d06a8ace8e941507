package com.selsatia.golive;

import com.selsatia.golive.backend.BackendStandIn;
import com.selsatia.golive.player.PlayerHolder;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that run the app against the backend stand-in, from a fresh app state. */
public abstract class BackendTest {

    protected BackendStandIn backend;

    @Before
    public void startBackend() {
        backend = TestSupport.startBackend();
    }

    @After
    public void stopBackend() {
        PlayerHolder.destroyPlayer();
        backend.stop();
        TestSupport.resetSingletons();
    }
}
