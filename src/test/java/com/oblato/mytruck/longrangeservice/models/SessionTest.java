/*
 * Checks Session.expiresSoon against expiry times set relative to the current clock: an expiry one
 * minute inside seven days, or one already past, counts as soon, and one a minute beyond seven
 * days does not.
 */
package com.oblato.mytruck.longrangeservice.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionTest {

    private static final long MINUTE = 60_000L;
    private static final long SEVEN_DAYS = 7 * 24 * 60 * MINUTE;

    /**
     * The one-minute margins keep each case well away from the seven-day boundary.
     */
    private static Session expiringIn(long millis) {
        Session session = new Session();
        session.setExpiryTime(System.currentTimeMillis() + millis);
        return session;
    }

    @Test
    public void expiresSoonUnderSevenDaysAndWhenExpired() {
        assertTrue(expiringIn(SEVEN_DAYS - MINUTE).expiresSoon());
        assertTrue(expiringIn(-MINUTE).expiresSoon());
    }

    @Test
    public void doesNotExpireSoonBeyondSevenDays() {
        assertFalse(expiringIn(SEVEN_DAYS + MINUTE).expiresSoon());
    }
}
