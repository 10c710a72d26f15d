package com.oblato.mytruck.longrangeservice.models;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /** A pairing the server sent without services, as a pending one may be. */
    @Test
    public void pairingWithoutServicesTakesNotificationsAndListsNone() {
        // A bare Pairing has had no services set. Neither call may throw, and the services list
        // must be empty.
        Pairing pairing = new Pairing();
        pairing.updateNotifications(new ArrayList<Notification>());
        assertTrue(pairing.getSortedServices().isEmpty());
    }
}
