/*
 * Application exception that adds an integer type code to the message and cause; constructors that
 * take no type leave it at 0.
 */
package com.normenix.bean;

import com.normenix.util.NestingException;

public class AppException extends NestingException {

	private int type;

	public AppException() {
		super();
	}

	public AppException(String s) {
		super(s);
	}

	public AppException(String s, Throwable ex) {
		super(s, ex);
	}

	public AppException(Throwable ex) {
		super(ex);
	}

	public AppException(String message, Throwable ex, int type) {
		super(message, ex);
		this.type = type;
	}

	public AppException(String message, int type) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
