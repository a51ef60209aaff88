/*
 * Database error exception built on AppException; each constructor forwards its message, cause and
 * optional int code to the matching super constructor, and uses "Database error" when no message
 * is given.
 */
package com.normenix.persistence;

import com.normenix.bean.AppException;

/**
 * A <tt>DBException</tt> is thrown to indicate a database error.
 */

public class DBException extends AppException {
    
	/**
	 * Values suited to the code argument of the constructors that take one.
	 */
	public final static int OBJECT_NOT_EXIST = 1001;
	public static final int DATABASE_EXCEPTION = 1002;

	/**
	 * Creates a <tt>DBException</tt> with the default detail message.
	 */
	public DBException() {
		super("Database error");
	}


	public DBException(String msg) {
		super(msg);
	}

	public DBException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public DBException(Throwable cause) {
		super("Database error", cause);
	}

	public DBException(String msg, Throwable cause, int code) {
		super(msg, cause, code);
	}

	public DBException(String msg, int code) {
		super(msg, code);
	}

	// XOR-decodes an encoded string literal
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key is picked by index mod 5, so passing the output through again restores the
			// original string.
			switch (i % 5) {
			case 0:
				key = 123;
				break;
			case 1:
				key = 31;
				break;
			case 2:
				key = 120;
				break;
			case 3:
				key = 108;
				break;
			default:
				key = 107;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
