/*
 * Checks LocalizerUtil's text helpers against the app's English strings: temperatures in Celsius
 * or Fahrenheit with LO and HI at the ends, recurrence and repeat labels, wall-clock time, and the
 * titles and messages of a communication state. Tests that change the default locale or time zone
 * rely on the values captured at construction being put back after each test.
 */
package com.oblato.mytruck;

import static com.oblato.mytruck.LocalizerUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import com.oblato.mytruck.customViews.PopupRecurrencePickerContentView.TimerRecurrenceRepeat;
import com.oblato.mytruck.longrangeservice.models.CommState;
import com.oblato.mytruck.longrangeservice.models.CommState.State;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer.Recurrence;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LocalizerUtilTest {

    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Captured when JUnit creates the test instance, before any test changes the default, so
     * restoreDefaults can put it back.
     */
    private final Locale savedLocale = Locale.getDefault();
    private final TimeZone savedZone = TimeZone.getDefault();

    // Recurrence, list text, picker text.
    private static final String[][] RECURRENCES = {
            {"MONDAY", "On Monday", "Monday"}, {"TUESDAY", "On Tuesday", "Tuesday"},
            {"WEDNESDAY", "On Wednesday", "Wednesday"}, {"THURSDAY", "On Thursday", "Thursday"},
            {"FRIDAY", "On Friday", "Friday"}, {"SATURDAY", "On Saturday", "Saturday"},
            {"SUNDAY", "On Sunday", "Sunday"}, {"MONDAYS", "Every Monday", "Mondays"},
            {"TUESDAYS", "Every Tuesday", "Tuesdays"}, {"WEDNESDAYS", "Every Wednesday", "Wednesdays"},
            {"THURSDAYS", "Every Thursday", "Thursdays"}, {"FRIDAYS", "Every Friday", "Fridays"},
            {"SATURDAYS", "Every Saturday", "Saturdays"}, {"SUNDAYS", "Every Sunday", "Sundays"},
            {"DAILY", "Daily", "Daily"}, {"WEEKDAYS", "Every weekday", "Weekdays"},
            {"WEEKENDS", "Every weekend", "Weekends"},
    };

    @After
    public void restoreDefaults() {
        Locale.setDefault(savedLocale);
        TimeZone.setDefault(savedZone);
    }

    /**
     * The locale decides the unit, so it is set as the JVM default before formatting. The degrees
     * passed in are Celsius in every case.
     */
    private String temp(Locale locale, int degrees) {
        Locale.setDefault(locale);
        return formatLocalizedTemperature(degrees, c);
    }

    @Test
    public void temperatureAtOrBeyondTheEndsShowsLowAndHigh() {
        // Celsius 14 and below gives LO and 30 and above gives HI; the next test shows 15 and 29
        // still print as numbers. The ends are tested on the Celsius input, so even the US locale
        // shows LO for -3 and HI for 41.
        assertEquals("LO", temp(Locale.GERMANY, 14));
        assertEquals("LO", temp(Locale.US, -3));
        assertEquals("HI", temp(Locale.GERMANY, 30));
        assertEquals("HI", temp(Locale.US, 41));
    }

    @Test
    public void temperatureIsCelsiusOutsideImperialCountries() {
        assertEquals("15 °C", temp(Locale.GERMANY, 15));
        assertEquals("29 °C", temp(Locale.GERMANY, 29));
        assertEquals("22 °C", temp(Locale.ENGLISH, 22));
    }

    @Test
    public void temperatureIsRoundedFahrenheitInUsLiberiaAndMyanmar() {
        // The conversion is Celsius times 9/5 plus 32, rounded: 15 gives exactly 59, 22 gives 71.6
        // shown as 72, and 29 gives 84.2 shown as 84.
        assertEquals("59 °F", temp(Locale.US, 15));
        assertEquals("72 °F", temp(new Locale("en", "LR"), 22));
        assertEquals("84 °F", temp(new Locale("my", "MM"), 29));
    }

    @Test
    public void everyRecurrenceHasListAndPickerTexts() {
        // Comparing the counts makes this test fail for a new Recurrence constant until it is
        // added to the table.
        assertEquals(Recurrence.values().length, RECURRENCES.length);
        for (String[] r : RECURRENCES) {
            Recurrence recurrence = Recurrence.valueOf(r[0]);
            assertEquals(r[1], getLocalizedRecurrenceString(recurrence, c));
            assertEquals(r[2], getLocalizedRecurrenceStringForPicker(recurrence, c));
        }
    }

    @Test
    public void nullRecurrenceGivesNull() {
        assertNull(getLocalizedRecurrenceString(null, c));
        assertNull(getLocalizedRecurrenceStringForPicker(null, c));
    }

    @Test
    public void repeatTexts() {
        assertEquals("Once", getLocalizedRecurrenceRepeatString(TimerRecurrenceRepeat.ONCE, c));
        assertEquals("Repeat", getLocalizedRecurrenceRepeatString(TimerRecurrenceRepeat.REPEAT, c));
    }

    @Test
    public void timeOfDayKeepsWallClockTimeInAnyZone() {
        // The 24-hour setting is forced so the expected text does not depend on the clock format.
        Settings.System.putString(c.getContentResolver(), Settings.System.TIME_12_24, "24");
        // A zone far from UTC shows that the given hour and minute come out unchanged, with no
        // shift for the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        assertEquals("07:30", getLocalizedTimeOfDayString(7, 30, c));
        assertEquals("23:59", getLocalizedTimeOfDayString(23, 59, c));
    }

    @Test
    public void commStateMessageUsesDetailOrStateDefault() {
        // A detail on the state is returned as it is, even for FAILED. Only a state without one
        // falls back to the state's default text.
        assertEquals("detail", getLocalizedCommStateMessage(state(State.FAILED, null, "detail"), "V1", c));
        assertEquals("Successfully contacted the truck.", message(State.OK));
        assertEquals("The server is contacting the truck.", message(State.WORKING));
        // The second argument appears inside the FAILED text, here in the brackets.
        assertEquals("The server failed to contact the truck (V1).", message(State.FAILED));
        assertEquals("Unknown request state", message(State.NONE));
    }

    @Test
    public void commStateTitlesUseTitleOrStateDefault() {
        CommState titled = state(State.OK, "title", null);
        assertEquals("title", getLocalizedCommStateTitle(titled, c));
        assertEquals("title", getLocalizedCommStateParkingCLimateTitle(titled, c));
        // Without a title, WORKING gets its own text, and FAILED and NONE share the unreachable
        // text. Both title methods must agree on each.
        for (State s : new State[] {State.WORKING, State.FAILED, State.NONE}) {
            String expected = s == State.WORKING ? "Contacting truck" : "Truck unreachable";
            assertEquals(expected, getLocalizedCommStateTitle(state(s, null, null), c));
            assertEquals(expected, getLocalizedCommStateParkingCLimateTitle(state(s, null, null), c));
        }
    }

    private static CommState state(State s, String title, String detail) {
        // Only the state, title and detail vary here, while the other two constructor arguments
        // stay fixed at null and zero.
        return new CommState(s, null, title, detail, 0L);
    }

    private String message(State s) {
        return getLocalizedCommStateMessage(state(s, null, null), "V1", c);
    }
}
