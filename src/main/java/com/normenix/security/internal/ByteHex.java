package com.normenix.security.internal;

public final class ByteHex {

	private ByteHex() {
	}

	/** The bytes that a string of hex digits, two a byte, stands for. */
	public static byte[] convert(String hex) {
		// An odd last digit is dropped, so "0a0" gives one byte. Values over 7f wrap, so "ff"
		// gives -1. A non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
