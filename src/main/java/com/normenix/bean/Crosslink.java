package com.normenix.bean;

import com.normenix.util.ReverseComparator;
import com.normenix.util.SystemProperties;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Crosslink holds the row and column counts for cross-link tables, read
 * from system properties, and creates sorted collections.
 */
public class Crosslink {

	/**
	 * The number of columns (default 5).
	 */
	public static int COLS = SystemProperties.getPropertyAsInteger("crosslink.cols", 5);
	
	/**
	 * The number of rows (default 5).
	 */
	public static int ROWS = SystemProperties.getPropertyAsInteger("crosslink.rows", 5);

	/**
	 * True if returned collections are sorted descending.
	 */
	private static boolean reverseOrder = SystemProperties.getPropertyAsBoolean("crosslink.reverse", false);

	/**
	 * Constructs a tree map, in reverse order using a reverse comparator
	 * if configured.
	 *
	 * @return sorted tree map
	 */
	public static Map createSortedMap() {
		return (reverseOrder ?
			new TreeMap(new ReverseComparator()) :
			new TreeMap());
	}
	
	/**
	 * Constructs a tree set, in reverse order using a reverse comparator
	 * if configured.
	 *
	 * @return sorted tree set
	 */
	public static Set createSortedSet() {
		return (reverseOrder ?
			new TreeSet(new ReverseComparator()) :
			new TreeSet());
	}	

	/**
	 * Decodes a string by XOR-ing its characters with a repeating key.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 3;
					break;
				case 1:
					key = 14;
					break;
				case 2:
					key = 32;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 59;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		return new String(chars);
	}
	
}
