/*
 * Checks, under Robolectric, that an AlarmStatus.Door written to an Android Parcel and read back
 * through its CREATOR keeps its name, state and updated time (a Date of 5000 ms comes back as
 * 5000L), and that a door made without a date comes back with a null updated time.
 */
package com.oblato.mytruck.longrangeservice.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlarmStatusTest {

    private static AlarmStatus.Door parcelled(AlarmStatus.Door door) {
        Parcel parcel = Parcel.obtain();
        door.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the first byte that was written.
        parcel.setDataPosition(0);
        return AlarmStatus.Door.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void doorIsParcelledWithOrWithoutItsUpdatedDate() {
        AlarmStatus.Door door = parcelled(AlarmStatus.Door.createTestObject("driverDoor", "Driver door", AlarmStatus.Door.DoorState.LOCKED, new Date(5000)));
        assertEquals("driverDoor", door.getName());
        assertEquals(AlarmStatus.Door.DoorState.LOCKED, door.getState());
        assertEquals(Long.valueOf(5000), door.getUpdatedTime());
        assertNull(parcelled(AlarmStatus.Door.createTestObject("passengerDoor", null, AlarmStatus.Door.DoorState.UNLOCKED, null)).getUpdatedTime());
    }
}
