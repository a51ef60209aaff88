/*
 * Shifts times between the server clock and a client time zone by one fixed millisecond offset,
 * computed in the constructor. localTime adds the offset when formatting, and serverTimeMillis
 * subtracts it.
 */
package com.normenix.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Date Time
 * 
 */
public class DateTime implements Serializable {

	private int offsetMillis;

	public DateTime(int clientTZOffsetMinutes) {
		// Offsets above 780 or below -720 minutes leave offsetMillis at 0, so times pass through
		// unchanged.
		if (clientTZOffsetMinutes > 780 || clientTZOffsetMinutes < -720)
			return;
		Calendar cal = Calendar.getInstance();
		// For example, 480 minutes on a server whose zone plus DST offset is 0 gives 28,800,000
		// ms. The DST part is read only once, at construction.
		offsetMillis = 60000 * clientTZOffsetMinutes - (cal.get(Calendar.ZONE_OFFSET)
				+ cal.get(Calendar.DST_OFFSET));
	}

	public DateTime() {
		offsetMillis = 0;
	}

	public String localTime(long milliSeconds) {
		if (milliSeconds == 0)
			return "";
		return DateFormater.getDefault().format(new Date(milliSeconds + offsetMillis));
	}

	public String localTime(String milliSeconds) {
		if (milliSeconds != null) {
			try {
				return localTime(Long.parseLong(milliSeconds));
			} catch (NumberFormatException e) {
				// not a number, treated as no time
			}
		}
		return "";
	}

	public String localTime() {
		return localTime(System.currentTimeMillis());
	}

	public long serverTimeMillis(Date date) {
		return date.getTime() - offsetMillis;
	}

	public static void main(String[] args) {
		String date = new DateTime(480).localTime();
		System.out.println(date);
	}
}
