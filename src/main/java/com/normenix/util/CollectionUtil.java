/*
 * Copies maps and collections into target containers the caller supplies, compares them with null
 * handling, and tests whether any element of one collection appears in another collection or among
 * a map's keys. The two clone methods call each other recursively for nested sets, lists and maps,
 * building a fresh HashSet, ArrayList or HashMap for each level.
 */
package com.normenix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collection Util
 * 
 */
public class CollectionUtil {

	/**
	 * Clears p2, then copies p1 entry by entry. Null values are dropped, String arrays and Field
	 * values are copied through their clone methods, and nested containers are recursed into. A
	 * String value or any other type ends the loop after putAll has put every entry of p1 into p2
	 * by reference.
	 */
	public static void clone(Map p1, Map p2) {
		p2.clear();
		for (Iterator itr = p1.keySet().iterator(); itr.hasNext();) {
			Object key = itr.next();
			Object value = p1.get(key);
			// null values are skipped
			if (value == null)
				continue;
			if (value instanceof String) {
				p2.putAll(p1);
				return;
			} else if (value instanceof String[])
				p2.put(key, ArrayUtil.clone((String[]) value));
			else if (value instanceof Field)
				p2.put(key, ((Field) value).clone());
			else if (value instanceof Set) {
				Set aSet = new HashSet(((Set) value).size());
				clone((Set) value, aSet);
				p2.put(key, aSet);
			} else if (value instanceof List) {
				List aList = new ArrayList(((List) value).size());
				clone((List) value, aList);
				p2.put(key, aList);
			} else if (value instanceof Map) {
				Map aMap = new HashMap(((Map) value).size());
				clone((Map) value, aMap);
				p2.put(key, aMap);
			} else {
				// for all other situation
				p2.putAll(p1);
				return;
			}
		}
	}

	/**
	 * Follows the same scheme as the map version, adding to p2 instead. A String or an unlisted
	 * element type makes p2 receive all of p1 by reference, null elements included.
	 */
	public static void clone(Collection p1, Collection p2) {
		p2.clear();
		for (Iterator itr = p1.iterator(); itr.hasNext();) {
			Object o = itr.next();
			// null elements are skipped
			if (o == null)
				continue;
			if (o instanceof String) {
				p2.addAll(p1);
				return;
			} else if (o instanceof String[])
				p2.add(ArrayUtil.clone((String[]) o));
			else if (o instanceof Field)
				p2.add(((Field) o).clone());
			else if (o instanceof Set) {
				Set aSet = new HashSet(((Set) o).size());
				clone((Set) o, aSet);
				p2.add(aSet);
			} else if (o instanceof List) {
				List aList = new ArrayList(((List) o).size());
				clone((List) o, aList);
				p2.add(aList);
			} else if (o instanceof Map) {
				Map aMap = new HashMap(((Map) o).size());
				clone((Map) o, aMap);
				p2.add(aMap);
			} else {
				// for all other situation
				p2.addAll(p1);
				return;
			}
		}
	}

	/**
	 * Compares two collections
	 * 
	 * @param p1
	 * @param p2
	 * @return true if two collections are the same
	 */
	public static boolean equals(Collection p1, Collection p2) {
		return p1 == null ? p2 == null : p1.equals(p2);
	}

	/**
	 * Compares two maps
	 * 
	 * @param p1
	 * @param p2
	 * @return true if two maps are the same
	 */
	public static boolean equals(Map p1, Map p2) {
		return p1 == null ? p2 == null : p1.equals(p2);
	}

	/**
	 * Returns true as soon as any element of p2 is in p1. It returns false when either argument is
	 * null or p2 is empty.
	 */
	public static boolean containsOne(Collection p1, Collection p2) {
		if (p1 != null && p2 != null) {
			for (Iterator itr = p2.iterator(); itr.hasNext();) {
				if (p1.contains(itr.next()))
					return true;
			}
		}
		return false;
	}

	public static boolean containsOne(Map p1, Collection p2) {
		if (p1 != null && p2 != null) {
			for (Iterator itr = p2.iterator(); itr.hasNext();) {
				if (p1.containsKey(itr.next()))
					return true;
			}
		}
		return false;
	}
}
