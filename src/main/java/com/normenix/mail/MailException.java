/*
 * Exception that MailBox raises when initializing, connecting to the mail store or reading the
 * inbox fails, usually wrapping the underlying cause.
 */
package com.normenix.mail;

import com.normenix.util.NestingException;

public class MailException extends NestingException {

	public MailException() {
		// do nothing
	}

	public MailException(String message) {
		super(message);
	}

	public MailException(Throwable source) {
		super(source);
	}

	public MailException(String message, Throwable source) {
		super(message, source);
	}
}
