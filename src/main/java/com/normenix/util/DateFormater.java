package com.normenix.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date Formatter - thread safe
 * 
 */
public class DateFormater {

	public static String DATE_FORMAT = null;
	private static final String blankPattern = "";
	private static final String blankSeparator = "";
	private static final String dateDisplayPattern;
	private static final String dateTimeDisplayPattern;
	private static String basePattern;
	private static String hmsPattern = null;
	private static String hmPattern = null;
	private static String hPattern = null;
	private static String rfc822Pattern = "EEE, d MMM yyyy HH:mm:ss Z";
	private static String datePattern = null;
	private static String dateSeparator = null;

	static {
		dateDisplayPattern = SystemProperties.getProperty("date.display.format");
		dateTimeDisplayPattern = SystemProperties.getProperty("datetime.display.format");
		basePattern = SystemProperties.getProperty("date.format");
		if (basePattern != null && basePattern.length() == 0)
			basePattern = null; // set but empty: the default is taken
		if (basePattern != null) {
			try {
				new SimpleDateFormat(basePattern + " HH:mm:ss");
			} catch (RuntimeException e) {
				// not a usable pattern, the default is taken instead
				basePattern = null;
			}
		}
		if (basePattern == null)
			basePattern = "yyyy-MM-dd";
		else {
			// check out format, e.g., YMD or MDY
			char nonTalkChar = Character.toUpperCase(basePattern.charAt(0));
			char dateTalkChar = Character.toUpperCase(basePattern.charAt(basePattern.length() - 1));
			if (nonTalkChar == 'Y' && dateTalkChar == 'D')
				// YMD
				datePattern = "YMD";
			else if (nonTalkChar == 'D' && dateTalkChar == 'Y')
				// DMY
				datePattern = "DMY";
			else if (nonTalkChar == 'M' && dateTalkChar == 'Y')
				// MDY
				datePattern = "MDY";
			// check out separator
			if (basePattern.indexOf('/') != -1)
				dateSeparator = "/";
			else if (basePattern.indexOf('.') != -1)
				dateSeparator = ".";
			else if (basePattern.indexOf('-') != -1)
				dateSeparator = "-";
			else
				dateSeparator = " ";
		}
		if (datePattern == null) {
			datePattern = "YMD";
			dateSeparator = blankSeparator;
		}
		hmsPattern = basePattern + " HH:mm:ss";
		hmPattern = basePattern + " HH:mm";
		hPattern = basePattern + " HH";
		DATE_FORMAT = basePattern + " HH:mm:ss";
	}

	private static final ThreadLocal hmsFormat;
	private static final ThreadLocal hmFormat;
	private static final ThreadLocal hFormat;
	private static final ThreadLocal ymdFormat;
	private static final ThreadLocal defaultFormat;
	private static final ThreadLocal dateOnlyFormat;
	private static final ThreadLocal rfc822Format;
	static {
		hmsFormat = new HmsFormatLocal();
		hmFormat = new HmFormatLocal();
		hFormat = new HFormatLocal();
		ymdFormat = new YmdFormatLocal();
		defaultFormat = new DateTimeFormatLocal();
		dateOnlyFormat = new DateOnlyFormatLocal();
		rfc822Format = new Rfc822FormatLocal();
	}

	public static String getDatePattern() {
		return datePattern;
	}

	public static String getDateSeparator() {
		return dateSeparator;
	}

	public static DateFormat getDefault() {
		return (DateFormat) defaultFormat.get();
	}

	public static DateFormat getHMS() {
		return (DateFormat) hmsFormat.get();
	}

	public static DateFormat getHM() {
		return (DateFormat) hmFormat.get();
	}

	public static DateFormat getH() {
		return (DateFormat) hFormat.get();
	}

	public static DateFormat getYMD() {
		return (DateFormat) ymdFormat.get();
	}

	public static DateFormat getRFC822() {
		return (DateFormat) rfc822Format.get();
	}

	/**
	 * Formats a timestamp string for display
	 * 
	 * @param date
	 * @return the formatted date, or the input if it is not a timestamp
	 * 
	 */
	public static String format(String date) {
		if (date != null) {
			try {
				if (date.endsWith(" 00:00:00"))
					return ((DateFormat) dateOnlyFormat.get()).format(Timestamp.valueOf(date));
				else
					return ((DateFormat) defaultFormat.get()).format(Timestamp.valueOf(date));
			} catch (Exception e) {
				// not a timestamp, returned as is
			}
		}
		return date;
	}

	/**
	 * Formats a timestamp string to be in edit format
	 * 
	 * @param date
	 * @return the formatted date, or the input if it is not a timestamp
	 * 
	 */
	public static String formatEdit(String date) {
		if (date != null) {
			try {
				return formatEdit(Timestamp.valueOf(date));
			} catch (Exception e) {
				// not a timestamp, returned as is
			}
		}
		return date;
	}

	/**
	 * Formats a date with the h:m:s format, cutting off the last six
	 * characters when they match the time suffix
	 * 
	 * @param date
	 * @return the formatted date
	 * 
	 */
	public static String formatEdit(Date date) {
		String dateStr = ((DateFormat) hmsFormat.get()).format(date);
		if (dateStr.endsWith(":00:00"))
			dateStr = dateStr.substring(0, dateStr.length() - 6);
		return dateStr;
	}

	public static void cleanupThreadLocals() {
		try {
			ThreadLocal[] formats = { defaultFormat, dateOnlyFormat, hmsFormat, hmFormat, hFormat, ymdFormat, rfc822Format };
			ThreadUtil.cleanupThreadLocals(formats);
		} catch (Exception e) {
		}
	}

	/**
	 * Formats time difference in long
	 * 
	 * @param timeDiff
	 * @return a string representation of the time difference
	 */
	public static String formatTimeDiff(long timeDiff) {
		if (timeDiff == 0)
			return "";
		int d = (int) (timeDiff / (24L * 60 * 60 * 1000));
		int h = (int) (timeDiff / (60L * 60 * 1000)) - d * 24;
		int m = (int) (timeDiff / (60L * 1000)) - (d * 24 + h) * 60;
		StringBuffer sb = new StringBuffer();
		if (d != 0)
			sb.append(d).append("d ");
		if (h != 0)
			sb.append(h).append("h ");
		if (m != 0)
			sb.append(m).append('m');
		return sb.toString();
	}

	/**
	 * Formats time difference in string
	 * 
	 * @param timeDiff
	 * @return a string representation of the time difference
	 */
	public static String formatTimeDiff(String timeDiff) {
		return formatTimeDiff(StringUtil.toLong(timeDiff));
	}

	public static void main(String[] args) {
		String date = "2024-01-15 10:30:00";
		System.out.println(formatEdit(date));
	}
	
	static String getHPattern() {
		return hPattern;
	}
	
	static String getHmPattern() {
		return hmPattern;
	}
	
	static String getHmsPattern() {
		return hmsPattern;
	}
	
	static String getBasePattern() {
		return basePattern;
	}
	
	static String getDateTimeDisplayPattern() {
		return dateTimeDisplayPattern;
	}
	
	static String getDateDisplayPattern() {
		return dateDisplayPattern;
	}
	
	static String getRfc822Pattern() {
		return rfc822Pattern;
	}
	
	private static String xorDecode(String input){
		char[] ca = input.toCharArray();
		int strLen = ca.length;
		for (int i = 0; i < strLen; i++)
			ca[i] = (char)(ca[i] ^ (i %5 == 0 ? 0x36 : (
									  i %5 == 1 ? 0x69 : (
									  	i%5 == 2 ? 0x14 : (
									  		i % 5 == 3 ? 0x1B : 0x69)))));
		return new String(ca);
	}

}
