/*
 * Checks that the FontsManager given out behind a WeakReference is not cleared by a requested
 * garbage collection, which needs a strong reference to it held elsewhere.
 */
package com.selsatia.golive.utils;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class FontsManagerTest {

    @Test
    public void theManagerHandedOutOutlivesAGarbageCollection() {
        WeakReference<FontsManager> manager = FontsManager.getInstance(RuntimeEnvironment.getApplication());
        System.gc();
        assertNotNull(manager.get());
    }
}
