/*
 * Two-dimensional count report. setCount adds counts into a map from x value to a map from y value
 * to Integer, and getCount reads them back, giving 0 for anything missing. getXField and getYField
 * turn the recorded keys into Fields for display. The single-key count methods throw
 * UnsupportedOperationException, so only two-key calls work.
 */
package com.normenix.bean;

import com.normenix.util.ArrayUtil;
import com.normenix.util.Field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SummaryReport extends Report {

	/**
	 * Null until the first setCount. Keys are x values; each value is a map from y value to
	 * Integer.
	 */
	private Map categoryCounts;

	public SummaryReport(Person person, String xName, String yName) {
		super(person, xName, yName);
	}

	public boolean isEmpty() {
		return categoryCounts == null || categoryCounts.isEmpty();
	}

	/**
	 * Needs at least one setCount first, since a null categoryCounts throws on keySet. User fields
	 * go through buildField; other x values go to ArrayUtil.sort with the project field's values.
	 */
	public Field getXField() {
		String name = getXName();
		Project project = getProject();
		Set collection = categoryCounts.keySet();
		return isUserField(project.getField(name))
			? buildField(project, name, collection)
			: new Field(name, ArrayUtil.sort(collection, project.getField(name).getValue(), 0));
	}

	/**
	 * Y values are gathered from every x entry's inner map, with duplicates merged by the set.
	 */
	public Field getYField() {
		String name = getYName();
		Set subitems = new HashSet();
		Project project = getProject();
		for (Iterator i = categoryCounts.keySet().iterator(); i.hasNext();) {
			String x = (String)i.next();
			Map yCounts = (Map)categoryCounts.get(x);
			if (yCounts != null)
				subitems.addAll(yCounts.keySet());
		}

		return isUserField(project.getField(name))
			? buildField(project, name, subitems)
			: new Field(name, ArrayUtil.sort(subitems, project.getField(name).getValue(), 0));
	}

	public int getCount(String xValue) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns 0 for an empty report, an unknown x value or an unknown y value.
	 */
	public int getCount(String xValue, String yValue) {
		return isEmpty() ? 0 : 
			(categoryCounts.get(xValue) == null ? 0 : ((Map)categoryCounts.get(xValue)).get(yValue) == null ? 0 :
				((Integer)((Map)categoryCounts.get(xValue)).get(yValue)).intValue());
	}

	public void setCount(String xValue, int count) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Adds to any existing count instead of replacing it: setCount("a","b",2) followed by
	 * setCount("a","b",3) leaves 5.
	 */
	public void setCount(String xValue, String yValue, int count) {
		if(categoryCounts == null)
			categoryCounts = new HashMap();
		Map map = (Map)categoryCounts.get(xValue);
		if(map == null) {
			map = new HashMap();
			categoryCounts.put(xValue, map);
		}
		int value = count;
		Integer integer = (Integer)map.get(yValue);
		if(integer != null)
			value += integer.intValue();
		map.put(yValue, new Integer(value));
	}

	/**
	 * The ids passed to ArrayUtil.sort come from the project's access for the four edit-type
	 * permissions and the person's roles. The third argument is 20 times the value count when
	 * there is more than one value, otherwise 0. Full names are looked up per sorted value, so
	 * vals and fullnames line up by index.
	 */
	private Field buildField(Project project, String name, Set subitems) {
		Access access = project.getAccess();
		String ids[] = access.getFullnames(new String[]	{
			"edit", "edit_assigned", "edit_both", "change"
		}, getPerson().getRoles(), false).getValue();
		int length = subitems != null ? subitems.size() : 0;
		String[] vals = ArrayUtil.sort(subitems, ids, length > 1 ? 20 * length : 0);
		String fullnames[] = new String[vals.length];
		for (int i = 0; i < vals.length; i++)
			fullnames[i] = access.getFullname(vals[i]);

		return new Field(name, vals, fullnames);
	}

// XOR each character with a repeating five-value key; the first character is always read
private static String xorDecode2(String s) {
    char[] chars = s.toCharArray();
    int len = chars.length;
    boolean first = true;
    for (int i = 0; first || i < len; i++) {
        first = false;
        chars[i] = (char)(chars[i] ^ mask(i));
    }
    return new String(chars);
}

private static int mask(int i) {
    int key = 0;
    switch (i % 5) {
        case 0: key = 'H'; break;
        case 1: key = 39; break;
        case 2: key = 'm'; break;
        case 3: key = 'p'; break;
        case 4: key = ':'; break;
    }
    return key;
}

}
