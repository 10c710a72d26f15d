/*
 * Turns raw values from the truck service into strings for display: temperatures, times of day,
 * timer recurrences, and titles and messages for communication states. Each method reads its text
 * from string resources through the given Context. The comm-state methods prefer a title or detail
 * already carried on the CommState and fall back to a resource chosen by the state. Date and time
 * formatters are built on every call with the device's default time zone. The unit system is
 * picked from the default locale's country.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.content.res.Resources;

import com.oblato.mytruck.customViews.PopupRecurrencePickerContentView;
import com.oblato.mytruck.longrangeservice.models.CommState;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LocalizerUtil {
	/**
	 * Values at or below 14 return the low label and values at or above 30 the high label; only
	 * values in between are shown as numbers. The input is Celsius and is converted for imperial
	 * locales, e.g. 20 becomes "68 °F" in the US and "20 °C" elsewhere.
	 */
	public static String formatLocalizedTemperature(int degrees, final Context c) {
		if (degrees <= 14) {
			return c.getResources().getString(R.string.low);
		} else if (degrees >= 30) {
			return c.getResources().getString(R.string.high);
		} else if (UnitLocale.getDefault() == UnitLocale.IMPERIAL) {
			return (int) Math.round(celsiusToFahrenheit(degrees)) + " °F";
		} else {
			return degrees + " " + "°C";
		}
	}

	public static String getLocalizedTimeOfDayString(int hour, int minute, final Context c) {
		// Builds epoch milliseconds for that time on the first day of the epoch, e.g. 7:30 gives
		// (7*60+30)*60*1000 = 27,000,000 ms.
		long t = ((hour*60L)+minute)*60L*1000L;
		Date d = new Date(t);
		// The platform formatter follows the user's 12- or 24-hour setting.
		DateFormat formatter = android.text.format.DateFormat.getTimeFormat(c);
		// Formatting in GMT returns the hour and minute unchanged; in the device zone, 7:30 would
		// show as 8:30 at UTC+1.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(d);
	}

	/**
	 * The plural day values map to the every* resources and the single days to the on* resources.
	 * A null recurrence returns null.
	 */
	public static String getLocalizedRecurrenceString(ParkingClimateTimer.Recurrence recurrence, final Context c) {
		if (recurrence == null) return null;
		Resources res = c.getResources();
		switch (recurrence) {
		case DAILY:
			return res.getString(R.string.daily);
		case FRIDAYS:
			return res.getString(R.string.everyFriday);
		case MONDAYS:
			return res.getString(R.string.everyMonday);
		case SATURDAYS:
			return res.getString(R.string.everySaturday);
		case SUNDAYS:
			return res.getString(R.string.everySunday);
		case THURSDAYS:
			return res.getString(R.string.everyThursday);
		case TUESDAYS:
			return res.getString(R.string.everyTuesday);
		case WEDNESDAYS:
			return res.getString(R.string.everyWednesday);
		case FRIDAY:
			return res.getString(R.string.onFriday);
		case MONDAY:
			return res.getString(R.string.onMonday);
		case SATURDAY:
			return res.getString(R.string.onSaturday);
		case SUNDAY:
			return res.getString(R.string.onSunday);
		case THURSDAY:
			return res.getString(R.string.onThursday);
		case TUESDAY:
			return res.getString(R.string.onTuesday);
		case WEDNESDAY:
			return res.getString(R.string.onWednesday);
		case WEEKDAYS:
			return res.getString(R.string.everyWeekday);
		case WEEKENDS:
			return res.getString(R.string.everyWeekend);
		}
		
		// Reached only by an enum value that has no case above.
		return null;
	}
	
	/**
	 * Same cases as getLocalizedRecurrenceString, but mapped to the shorter picker resources, e.g.
	 * FRIDAYS gives fridays and FRIDAY gives friday.
	 */
	public static String getLocalizedRecurrenceStringForPicker(ParkingClimateTimer.Recurrence recurrence, final Context c){
		if(recurrence == null) return null;
		Resources res = c.getResources();
		 	
		switch (recurrence) {
		case DAILY:  
			return res.getString(R.string.daily);
		case FRIDAYS: 
			return res.getString(R.string.fridays);
		case MONDAYS:
			return res.getString(R.string.mondays);
		case SATURDAYS:
			return res.getString(R.string.saturdays);
		case SUNDAYS:
			return res.getString(R.string.sundays);
		case THURSDAYS:
			return res.getString(R.string.thursdays);
		case TUESDAYS:
			return res.getString(R.string.tuesdays);
		case WEDNESDAYS:
			return res.getString(R.string.wednesdays);
		case FRIDAY:
			return res.getString(R.string.friday);
		case MONDAY:
			return res.getString(R.string.monday);
		case SATURDAY:
			return res.getString(R.string.saturday);
		case SUNDAY:
			return res.getString(R.string.Sunday);
		case THURSDAY:
			return res.getString(R.string.thursday);
		case TUESDAY:
			return res.getString(R.string.tuesday);
		case WEDNESDAY:
			return res.getString(R.string.wednesday);
		case WEEKDAYS:
			return res.getString(R.string.weekdays);
		case WEEKENDS:
			return res.getString(R.string.weekends);
		}
		
		return null;
	}
	
	/**
	 * repeat must not be null, because switching on a null enum throws NullPointerException. An
	 * enum value without a case returns null.
	 */
	public static String getLocalizedRecurrenceRepeatString(PopupRecurrencePickerContentView.TimerRecurrenceRepeat repeat, final Context c){
		Resources res = c.getResources();
		switch (repeat) {
		case ONCE:
			return res.getString(R.string.once);
		case REPEAT:
			return res.getString(R.string.repeat);

		}
		return null;
	}
	
	/**
	 * A non-null state detail always takes priority over the resource text. Only FAILED inserts
	 * vin into its resource with String.format; the other states ignore vin.
	 */
	public static String getLocalizedCommStateMessage(CommState state, String vin, final Context c) {
		String ret = null;
		switch (state.getState()) {
			case OK:
				ret = (state.getStateDetail() != null ? state.getStateDetail() : c.getResources().getString(R.string.succeededConntactingTruck));
				break;
			case WORKING:
				ret = (state.getStateDetail() != null ? state.getStateDetail() : c.getResources().getString(R.string.serverContactingTruck));
				break;
			case FAILED:
				ret = (state.getStateDetail() != null ? state.getStateDetail() : String.format(c.getResources().getString(R.string.serverFailedToContactTruck), vin));
				break;
			default:
				ret = (state.getStateDetail() != null ? state.getStateDetail() : c.getResources().getString(R.string.unknownRequestState));
				break;
		}
		return ret;
	}

	/**
	 * When the state has a title, that title is returned unchanged. FAILED and every unlisted
	 * state share the unreachable text.
	 */
	public static String getLocalizedCommStateTitle(CommState state, final Context c) {
		String ret = null;
		switch (state.getState()) {
			case OK:
				if (state.getStateTitle() != null) {
					ret = state.getStateTitle();
				} else {
					// DateFormat.format(Object) treats the Long as epoch milliseconds, giving text
					// like "<updated> - <medium date>, <short time>".
					ret = c.getResources().getString(R.string.updated) + " - " + getDateFormatter().format(getUpdatedTime(state));
				}
				break;
			case WORKING:
				ret = (state.getStateTitle() != null ? state.getStateTitle() : c.getResources().getString(R.string.contactingTruck));
				break;
			case FAILED:
				ret = (state.getStateTitle() != null ? state.getStateTitle() : c.getResources().getString(R.string.truckUnreachable));
				break;
			default:
				ret = (state.getStateTitle() != null ? state.getStateTitle() : c.getResources().getString(R.string.truckUnreachable));
				break;
		}
		return ret;
	}

	/**
	 * Works like getLocalizedCommStateTitle, except that OK without a title shows the short time
	 * and then the medium date after the sent-to-truck text.
	 */
	public static String getLocalizedCommStateParkingCLimateTitle(CommState state, final Context c) {
		String ret = null;
		switch (state.getState()) {
			case OK:
				if (state.getStateTitle() != null) {
					ret = state.getStateTitle();
				} else {
					ret = c.getResources().getString(R.string.sent_to_truck) + " " + getTimeFormatter().format(getUpdatedTime(state)) + " - " + getDateOnlyFormatter().format(getUpdatedTime(state));
				}

				break;
			case WORKING:
				ret = (state.getStateTitle() != null ? state.getStateTitle() : c.getResources().getString(R.string.contactingTruck));
				break;
			case FAILED:
				ret = (state.getStateTitle() != null ? state.getStateTitle() : c.getResources().getString(R.string.truckUnreachable));
				break;
			default:
				ret = (state.getStateTitle() != null ? state.getStateTitle() : c.getResources().getString(R.string.truckUnreachable));
				break;
		}
		return ret;
	}

	/**
	 * In demo mode the stored update time is replaced by the current clock, so demo titles always
	 * show the present moment.
	 */
	private static Long getUpdatedTime(CommState state) {
		Long updated = state.getUpdatedTime();
		if (DemoModeManager.isDemoModeActivated()) {
			updated = Calendar.getInstance().getTimeInMillis();
		}
		return updated;
	}

	/**
	 * Each call returns a new instance, so callers can change or share it without affecting one
	 * another.
	 */
	public static DateFormat getDateFormatter() {
		final DateFormat dateFormatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
		dateFormatter.setTimeZone(TimeZone.getDefault());
		return dateFormatter;
	}

	public static DateFormat getTimeFormatter() {
		final DateFormat dateFormatter = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
		dateFormatter.setTimeZone(TimeZone.getDefault());
		return dateFormatter;
	}

	public static DateFormat getDateOnlyFormatter() {
		final DateFormat dateFormatter = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
		dateFormatter.setTimeZone(TimeZone.getDefault());
		return dateFormatter;
	}

	/**
	 * Example: 25 °C gives 25*9/5+32 = 77 °F.
	 */
	private static double celsiusToFahrenheit(double c) {
		return (c * 9d / 5d) + 32;
	}

	/**
	 * Only the country codes US, LR and MM map to IMPERIAL; every other code, including an empty
	 * one, maps to METRIC.
	 */
	private enum UnitLocale {
		IMPERIAL, METRIC;

		public static UnitLocale getDefault() {
			return getFrom(Locale.getDefault());
		}

		public static UnitLocale getFrom(Locale l) {
			String countryCode = l.getCountry();
			if ("US".equals(countryCode)) return IMPERIAL; // USA
			if ("LR".equals(countryCode)) return IMPERIAL; // Liberia
			if ("MM".equals(countryCode)) return IMPERIAL; // Myanmar

			return METRIC;
		}
	}
}
