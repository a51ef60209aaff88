package com.normenix.security.internal;

/**
 * Thrown to indicate that no license could be loaded.
 */
public class LicenseNotFoundException extends Exception {
	
    private static final String MESSAGE = "";
	
	public LicenseNotFoundException(String message) {
		super(message);
	}
	
	public LicenseNotFoundException() {
		super(decryptString(MESSAGE));
	}
	
    // XOR-decodes an obfuscated string constant.
    private static String decryptString(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= "g$Q|#".charAt(i % 5);
        }

        return new String(chars);
    }
}
