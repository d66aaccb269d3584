/*
 * Turns Unix timestamps given in seconds into display strings: a coarse relative "N units ago"
 * phrase and three local date or time patterns, plus a string built from the current time for
 * naming backups. It also holds two parallel colour tables that callers index by a note's colour
 * number. Each formatter builds a new SimpleDateFormat with the default locale and time zone, so
 * calls share no formatting state.
 */
package com.obrafen.android;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

	// Header background colours, indexed by the note colour
	public final static int[] light_color = {
		0xFF1ABB9C, 0xFF2ECC71, 0xFF3498DB, 0xFF9B59B6, 0xFFF1C40F, 0xFFE67E22, 0xFFE74C3C, 0xFFBDC3C7
	};

	// Border colours, indexed by the note colour
	public final static int[] dark_color = {
		0xFF16A085, 0xFF27AE60, 0xFF2980B9, 0xFF8D44AD, 0xFFF29C11, 0xFFD35400, 0xFFBF392B, 0xFFAAAAAA
	};

	/**
	 * Splits the elapsed seconds greedily into years (365 days), months (30 days), weeks, days,
	 * hours and minutes, then reports only the largest non-zero unit. For example, 90000 seconds
	 * gives 0 years, 0 months, 0 weeks, 1 day with 3600 left over, so the result is "1 day ago". A
	 * timestamp in the future, or one less than 60 seconds old, gives "A short while ago".
	 */
	public static String timeSince(long timeStamp) {
		String result;
		long seconds = System.currentTimeMillis()/1000 - timeStamp; //received timestamp is in second

		final long year_to_secs = 60 * 60 * 24 * 365;
		final long month_to_secs = 60 * 60 * 24 * 30;
		final long week_to_secs = 60 * 60 * 24 * 7;
		final long day_to_secs = 60 * 60 * 24;
		final long hour_to_secs = 60 * 60;
		final long min_to_secs = 60;

		if(seconds < 0) {
			result = "A short while ago";
		} 
		else {
			long year = seconds / year_to_secs;
			// Each subtraction leaves only the remainder for the next smaller unit, so every unit
			// stays below the size of the one above it.
			seconds -= year * year_to_secs;
			long month = seconds / month_to_secs;
			seconds -= month * month_to_secs;
			long week = seconds / week_to_secs;
			seconds -= week * week_to_secs;
			long day = seconds / day_to_secs;
			seconds -= day * day_to_secs;
			long hour = seconds / hour_to_secs;
			seconds -= hour * hour_to_secs;
			long min = seconds / min_to_secs;
			seconds -= min * min_to_secs;

			if(year > 0)
				result = (year + (year > 1 ? " years ago" : " year ago"));
			else
				if(month > 0)
					result = (month + (month > 1 ? " months ago" : " month ago"));
				else
					if(week > 0)
						result = (week + (week > 1 ? " weeks ago" : " week ago"));
					else
						if(day > 0)
							result = (day + (day > 1 ? " days ago" : " day ago"));
						else
							if(hour > 0)
								result = (hour + (hour > 1 ? " hours ago" : " hour ago"));
							else
								if(min > 0)
									result = (min + (min > 1 ? " minutes ago" : " minute ago"));
								else
									result = ("A short while ago");
		}
		return result;
	} 

	public static String getLocalTimeFull(long timeStamp) {
		// Date expects milliseconds, hence the multiplication by 1000.
		Date date = new Date(timeStamp*1000); //time stamp is in second
		// hh is the 12-hour clock, so the a marker is needed to tell morning from afternoon.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM d, hh:mm a");
		return sdf.format(date);
	}

	public static String getLocalTimeDate(long timeStamp) {
		Date date = new Date(timeStamp*1000); //time stamp is in second
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd");
		return sdf.format(date);
	}

	public static String getLocalTimeTime(long timeStamp) {
		Date date = new Date(timeStamp*1000); //time stamp is in second
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
		return sdf.format(date);
	}

	/**
	 * Uses the 24-hour HH field and resolves only to the minute, so two calls within the same
	 * minute return the same name.
	 */
	public static String getBackupFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
		return sdf.format(date);
	}
}
