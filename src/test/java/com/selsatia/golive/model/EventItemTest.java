/*
 * Writes an EventItem with a title, thumbnail, start and stop, but no expiry, into a Parcel. It
 * reads the item back through CREATOR and checks that the thumbnail, the stop and the missing
 * expiry all come through.
 */
package com.selsatia.golive.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EventItemTest {

    @Test
    public void anEventWithoutExpiryCrossesAParcelWithItsThumbnail() {
        EventItem event = new EventItem();
        event.setTitle("Evening News");
        event.setThumbUrl("thumb-11.jpg");
        event.setStart(new Date(1_700_000_000_000L));
        event.setStop(new Date(1_700_001_800_000L));

        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinds to the start of the Parcel; without it the read would begin after the written
        // data.
        parcel.setDataPosition(0);
        EventItem copy = EventItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("thumb-11.jpg", copy.getThumbUrl());
        // An expiry that was never set stays null after the copy.
        assertNull(copy.getExpiryTime());
        assertEquals(event.getStop(), copy.getStop());
    }
}
