/*
 * Signals a date string that cannot be read, carrying only its message.
 */
package com.normenix.util;

public class DateFormatException extends InfoException {

	public DateFormatException(String msg) {
		super(msg);
	}
}
