/*
 * Loads the configured language list once at class load into a Field of keys and values. It reads
 * "languages-local" and, only if that resource is missing, "languages". Entries keep the order
 * OrderedProperties enumerates them in. Any other failure, or an empty file, leaves the list null.
 */
package com.normenix.util;

import java.util.Enumeration;
import java.util.MissingResourceException;

public class Language {
	
	private static Field list = null;
	
	static {
		try {
			OrderedProperties properties = new OrderedProperties();
			try {
				properties.load("languages-local",
								Env.getCharset());
			} catch (MissingResourceException ex) {
				properties.load("languages",
								Env.getCharset());
			}
			
			if (!properties.isEmpty()) {
				// Keys and values are parallel arrays, filled in a single pass over propertyNames.
				String[] keys = new String[properties.size()];
				String[] values = new String[keys.length];
				int i = 0;
				Enumeration enumeration = properties.propertyNames();
				while (enumeration.hasMoreElements()) {
					String key = (String) enumeration.nextElement();
					keys[i] = key;
					values[i] = properties.getProperty(key);
					i++;
				}
				list = new Field(null, keys, values);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Label uses this as the initial capacity of its instance map. It returns 1 when no list was
	 * loaded.
	 */
	public static int getSize() {
		return (list!=null && !list.isEmpty())?
				list.getValue().length:1;
	}
	
	public static Field getList() {
		return list;
	}
	
	// XOR-decodes an obfuscated string literal
	private static String decrypt(String code) {
		char[] array = code.toCharArray(); 
		int i = 0;
		do {
			array[i] ^= (i%5==0?'1':
				i%5==1?'4':
					i%5==2?'+':
						i%5==3?'&':
							'\t');
			i++;
		} while (i < array.length);
		return new String(array);
	}
}
