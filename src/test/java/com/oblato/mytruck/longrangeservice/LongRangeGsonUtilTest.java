/*
 * Checks the shared Gson instance from LongRangeGsonUtil. Field names lose their m prefix and the
 * next letter is lowercased. Dates are written and read as UTC ISO text with milliseconds, epoch
 * milliseconds are accepted as a fallback, and other text is rejected. For the class, the JVM
 * default zone is set to a non-UTC zone and restored after.
 */
package com.oblato.mytruck.longrangeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonParseException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

public class LongRangeGsonUtilTest {

    /**
     * Fields use the m prefix, so mLastName is read from lastName and mX from x.
     */
    static class Sample {
        String mLastName;
        int mX;
        Date mWhen;
    }

    private static TimeZone savedZone;

    // Not UTC, so a local-zone date would show. The singleton is first used after this.
    @BeforeClass
    public static void useNonUtcZone() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @AfterClass
    public static void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    private static Date when(String jsonValue) {
        Sample s = LongRangeGsonUtil.getInstance().fromJson("{\"when\":" + jsonValue + "}", Sample.class);
        return s.mWhen;
    }

    @Test
    public void fieldNamesDropPrefixAndLowercaseNextLetter() {
        Sample s = LongRangeGsonUtil.getInstance().fromJson("{\"lastName\":\"Doe\",\"x\":3}", Sample.class);
        assertEquals("Doe", s.mLastName);
        assertEquals(3, s.mX);
    }

    @Test
    public void datesAreWrittenAsUtcWithMillis() {
        Sample s = new Sample();
        s.mWhen = new Date(1_000L);
        // 1000 ms after the epoch is one second past midnight UTC; the null mLastName is left out
        // and mX keeps its default 0.
        assertEquals("{\"x\":0,\"when\":\"1970-01-01T00:00:01.000Z\"}", LongRangeGsonUtil.getInstance().toJson(s));
    }

    @Test
    public void datesAreReadAsUtcWithMillis() {
        assertEquals(1_583_020_799_123L, when("\"2020-02-29T23:59:59.123Z\"").getTime());
    }

    @Test
    public void datesFallBackToEpochMillis() {
        // Digits count as milliseconds whether quoted or bare, negative values included.
        assertEquals(1_000L, when("\"1000\"").getTime());
        assertEquals(-5L, when("-5").getTime());
    }

    @Test
    public void otherDateTextsAreRejected() {
        // ISO text without milliseconds is rejected, just like free text.
        assertThrows(JsonParseException.class, () -> when("\"2020-02-29T23:59:59Z\""));
        assertThrows(JsonParseException.class, () -> when("\"yesterday\""));
    }
}
