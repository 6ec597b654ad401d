package com.tallanix.aspire.framework.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility methods for datetime operations.
 *
 */
public final class DateTimeUtilities {

	private DateTimeUtilities() {}	// private constructor

	/**
	 * The 'Z' is a literal suffix, so any formatter using this pattern must be set to GMT for the
	 * output to be correct.
	 */
	private static final String ISO8601TIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private static final TimeZone tzGMT = TimeZone.getTimeZone("GMT");

	public static final int MILLIS_PER_SECOND = 1000;

	/**
	 * Results are int milliseconds, so they hold at most about 24.8 days. DAYS(24) is
	 * 2,073,600,000 and still fits, while DAYS(25) exceeds Integer.MAX_VALUE.
	 */
	public static int SECONDS(int sec) {
		return sec * MILLIS_PER_SECOND;
	}
	
	/**
	 * The float forms truncate toward zero, so SECONDS(1.9999f) gives 1999.
	 */
	public static int SECONDS(float sec) {
	    return (int)(sec * 1000.0f);
	}

	public static int MINUTES(int min) {
		return SECONDS(min * 60);
	}

	public static int MINUTES(float min) {
		return SECONDS(min * 60.0f);
	}

	public static int HOURS(int h) {
		return MINUTES(h * 60);
	}

	public static int HOURS(float h) {
		return MINUTES(h * 60.0f);
	}

	public static int DAYS(int d) {
		return HOURS(d * 24);
	}

	public static int DAYS(float d) {
		return HOURS(d * 24.0f);
	}

	/**
	 * Get the given date as an ISO-8601 Date Time
	 * @param date
	 */
	public static String getDateAsISO8601DateTime(Date date) {
		if (date == null) {
			return "";
		}
        
        // Get the string representation and format.
        SimpleDateFormat sdFormatTime = new SimpleDateFormat(ISO8601TIME);
		// GMT is set so the literal 'Z' suffix matches the time actually written.
		sdFormatTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        return sdFormatTime.format(date);
	}

	/**
	 * Get the given date as an ISO-8601 Date Time
	 * @param ms
	 */
	public static String getDateAsISO8601DateTime(long ms) {
		return getDateAsISO8601DateTime(new Date(ms));
	}

	/**
	 * Get the given date as an ISO-8601 Date (yyyy-MM-dd)
	 * @param date
	 */
	public static String getDateAsISO8601Date(Date date) {
		if (date == null) {
			return "";
		}
        
        // Get the string representation and format.
        SimpleDateFormat sdFormatTime = new SimpleDateFormat("yyyy-MM-dd");
        
        // This date-only form keeps the JVM default time zone, unlike the date-time form. Near
        // midnight the same instant can therefore give a different day than the GMT timestamp.
        return sdFormatTime.format(date);
	}

	/**
	 * Get the given date as an ISO-8601 Date (yyyy-MM-dd)
	 * @param ms
	 */
	public static String getDateAsISO8601Date(long ms) {
		return getDateAsISO8601Date(new Date(ms));
	}

	/**
	 * Gets a SimpleDateFormat that will format a milli-second time into an ISO8601 string.
	 * */
	public static SimpleDateFormat getSimpleDateFormat(){
		// A new instance is returned on each call because SimpleDateFormat is not thread-safe. A
		// caller may reuse it on one thread with the two methods below.
		SimpleDateFormat sdFormatTime = new SimpleDateFormat(ISO8601TIME);
		sdFormatTime.setTimeZone(tzGMT);
		return sdFormatTime;
	}

	/**
	 * Converts an ISO8601 time string into a milli-second value using the provided SimpleDateFormat.
	 * */
	public static long getMillisFromISO8601Date(SimpleDateFormat dateFormat, String date) throws ParseException{
		// Parsing is lenient by default and reads only as much of the string as the pattern needs.
		// A string whose start does not match throws ParseException.
		Date parsedDate = dateFormat.parse(date);
		return parsedDate.getTime();
	}

	/**
	 * Converts a milli-second value into an ISO8601 time string using the provided SimpleDateFormat.
	 * */
	public static String getISO8601DateFromMillis(SimpleDateFormat dateFormat, long millis){
		return dateFormat.format(new Date(millis));
	}

	/**
	 * Returns the epoch start as an ISO 8601 formatted date.
	 * */
	public static String getMinimunISO8601Date(){
		return "1970-01-01T00:00:00Z";
	}

    /**
     * Converts a long milli-second time value to a friendly display string.
     * 
     * @param minValue The number of milli-seconds to be represented as a string.
     * @return "N/A" for negative values, otherwise a string such as "250ms", "12.3s", "5m 20s", "3h 15m" or "2d 4h 10m".
     */
    
    public static String msToDisplayTime(long minValue) {
        // Worked examples: 999 gives "999ms", 1234 gives "1.2s", 320000 gives "5m 20s", and
        // 187800000 gives "2d 4h 10m". Any unit that comes out as zero is left out.
        String display = "";
        if (minValue < 0) {
            display = "N/A";
        } else if (minValue < SECONDS(1)) {
            display = String.valueOf(minValue) + "ms";
        } else if (minValue < MINUTES(1)) {
            int sec = (int) (minValue / SECONDS(1));
            display = String.valueOf(sec);
            minValue -= SECONDS(sec);
            // Tenths are truncated and a zero tenth is dropped, so 12350 gives "12.3s" and 12050
            // gives "12s".
            int tenth = (int) (minValue / (SECONDS(1) / 10));
            if (tenth > 0) {
                display += "." + String.valueOf(tenth);
            }
            display += "s";
        } else if (minValue < HOURS(1)) {
            int min = (int) (minValue / MINUTES(1)); 
            display = String.valueOf(min) + "m";
            minValue -= MINUTES(min);
            int sec = (int) (minValue / SECONDS(1)); 
            if (sec > 0) {
                display += " " + String.valueOf(sec) + "s";
            }
        } else if (minValue < DAYS(1)) {
            int hr = (int) (minValue / HOURS(1));           
            display = String.valueOf(hr) + "h";
            minValue -= HOURS(hr);
            int min = (int) (minValue / MINUTES(1));
            if (min > 0) {
                display += " " + String.valueOf(min) + "m";
            }
        } else {
            // Days are kept as a long so very large inputs still divide correctly. DAYS(1) is
            // 86,400,000, which fits in an int.
            long days = (minValue / DAYS(1));                       
            display = String.valueOf(days) + "d";
            minValue -= (days) * HOURS(24);
            int hr = (int) (minValue / HOURS(1));
            minValue -= HOURS(hr);
            if (hr > 0) {
                display += " " + String.valueOf(hr) + "h";
            }           
            long min = (minValue / MINUTES(1));             
            if (min > 0) {
                display += " " + String.valueOf(min) + "m";
            }
        }   
        return display;
    }

	

}
