/*
 * Declares a checked exception that carries only a message, which it passes to Exception.
 */
package com.normenix.util;

public class InfoException extends Exception {

	public InfoException(String m) {

		super(m);
	}
}
