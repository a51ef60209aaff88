package com.normenix.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

public class DateParser {

	public static String toSqlDate(String date) throws DateFormatException {
		return toSqlDate(parse(date));
	}

	public static String toSqlDate(String date, DateTime dateTime) throws DateFormatException {
		return toSqlDate(parse(date), dateTime);
	}

	public static String toSqlDate(Date date) throws DateFormatException {
		return toSqlDate(date, null);
	}

	public static String toSqlDate(Date date, DateTime dateTime) throws DateFormatException {
		String time;
		if (dateTime == null)
			time = new Timestamp(date.getTime()).toString();
		else
			time = new Timestamp(dateTime.serverTimeMillis(date)).toString();
		// get rid of the nano seconds in string representation
		int last = time.indexOf('.');
		if (last > 0)
			time = time.substring(0, last);
		return time;
	}

	public static Date parse(String dateTime) throws DateFormatException {
		dateTime = dateTime.trim();
		int timePartIndex = -1;
		// too short to hold a date
		if (dateTime.length() < 8) {
			String msg = StringUtil.replace(MessageCode.get("date.invalid"), dateTime);
			throw new DateFormatException(msg + DateFormater.DATE_FORMAT);
		}
		timePartIndex = checkDatePart(dateTime);
		try {
			// no time part
			if (timePartIndex == -1)
				// date only (y/m/d) format
				return DateFormater.getYMD().parse(dateTime);
			timePartIndex = dateTime.indexOf(':', timePartIndex);
			// or neither hms nor hm
			if (timePartIndex == -1) {
				try {
					// checks whether 'hours' is present or not
					return DateFormater.getH().parse(dateTime);
				} catch (ParseException e) {
					// falls back to the date only
					return DateFormater.getYMD().parse(dateTime);
				}
			}
			timePartIndex = dateTime.indexOf(':', timePartIndex + 1);
			// must have minutes and might also have seconds
			return timePartIndex == -1 ? DateFormater.getHM().parse(dateTime) : DateFormater.getHMS().parse(dateTime);
		} catch (ParseException e) {
			String msg = StringUtil.replace(MessageCode.get("date.invalid"), dateTime);
			throw new DateFormatException(msg + DateFormater.DATE_FORMAT);
		}
	}

	/**
	 * Checks that the longest run of digits in the date part is four long.
	 * <br>ONLY check year length, not check the time format
	 * 
	 * @param dateTime
	 * @return index of the last space, or -1 if there is none
	 * @throws DateFormatException
	 */
	private static int checkDatePart(String dateTime) throws DateFormatException {
		// the date part ends at the last space
		int datePartIndex = dateTime.lastIndexOf(' ');
		if (datePartIndex != -1) {
			dateTime = dateTime.substring(0, datePartIndex);
		}
		int digitRun = 0;
		int longestRun = 0;
		for (int i = 0; i < dateTime.length(); i++) {
			if (Character.isDigit(dateTime.charAt(i))) {
				digitRun++;
			} else {
				if (digitRun > longestRun)
					longestRun = digitRun;
				digitRun = 0;
			}
		}
		if (digitRun > longestRun)
			longestRun = digitRun;
		if (longestRun != 4) {
			String msg = MessageCode.get("date.year.invalid");
			throw new DateFormatException(msg);
		}
		return datePartIndex;
	}

	
	public static void main(String[] args) throws Exception {
		System.out.println(toSqlDate("2024-01-15 10:30"));
	}
	
	private static String xorDecode(String input){
		char[] ca = input.toCharArray();
		int strLen = ca.length;
		for (int i = 0; i < strLen; i++)
			ca[i] = (char)(ca[i] ^ (i %5 == 0 ? 0x34 : (
									  i %5 == 1 ? 0x5C : (
									  	i%5 == 2 ? 0x03 : (
									  		i % 5 == 3 ? 0x60 : 0x58)))));
		return new String(ca);
	}
}
