/*
 * Provides one shared password email template, whose subject and body are read from two template
 * files by init while the private constructor runs. getDefault reloads that instance whenever it
 * reports itself expired and then returns it, so every caller receives the same object.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;

public class PasswordEmailTemplate extends EmailTemplate {
	private static final EmailTemplate defaultInstance = new PasswordEmailTemplate();

	private PasswordEmailTemplate() {
		super(null, null, null);
		init();
	}

	protected void init() {
		loadFromFile("templates/password-subject.txt", "templates/password-body.txt");
	}

	public static EmailTemplate getDefault() {
		if (PasswordEmailTemplate.defaultInstance.isExpired()) {
			PasswordEmailTemplate.defaultInstance.reload();
		}
		return PasswordEmailTemplate.defaultInstance;
	}

	public static void invalidate() {
	}

	// Reverses the XOR masking applied to string constants.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;

		do {
			int key;

			switch (i % 5) {
				case 0:
					key = 16;
					break;
				case 1:
					key = 117;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 69;
					break;
				default:
					key = 116;
					break;
			}
			// Each character is XORed in place with a key chosen by its position modulo 5, and a
			// new String is built from the changed array.
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);

		return new String(chars);
	}
}
