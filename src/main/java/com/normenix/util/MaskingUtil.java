package com.normenix.util;

public class MaskingUtil {
	
	public static String maskEmail(String email) {
		if (email!=null) {
			int atPos = email.indexOf('@');
			if (atPos!=-1) {
				int dotPos = email.lastIndexOf('.');
				// The last dot must come after '@', so "first.last@host" is left alone.
				if (dotPos>atPos) {
					// length of the part after the last dot
					int suffix = email.length()-1-dotPos;
					if (suffix==3 || suffix==2) {
						// When '@' is the first character (atPos 0), neither branch runs and the
						// string is unchanged.
						if (atPos>1) {
							email = new StringBuffer().append(
									email.charAt(0)).append("***").append(
											email.substring(atPos)).toString();
						} else if (atPos==1) {
							email = new StringBuffer().append(
									"*").append(email.substring(atPos)).toString();
						}
					}
				}
			}
		}
		return email;
	}
	
	// XOR-decodes an obfuscated string literal
	private static String decrypt(String code) {
		char[] array = code.toCharArray(); 
		int i = 0;
		do {
			array[i] ^= (i%5==0?'e':
				i%5==1?'6':
					i%5==2?'M':
						i%5==3?'S':
							'+');
			i++;
		} while (i < array.length);
		return new String(array);
	}
}
