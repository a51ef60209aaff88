/*
 * Counts issues along a single X axis, keyed by X value. Counts build up through setCount and are
 * read with getCount; the two-axis count and Y field methods throw UnsupportedOperationException.
 * The X field is built from the keys that have counts, passed with the project's field values to
 * ArrayUtil.sort. For user fields, its values are the project's authors with their full names as
 * text.
 */
package com.normenix.bean;

import com.normenix.util.ArrayUtil;
import com.normenix.util.Field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DistributionReport extends Report {

	/**
	 * Stays null until the first setCount, which is what isEmpty checks.
	 */
	private Map countsByKey;

	public DistributionReport(Person person, String projId) {
		super(person, projId);
	}

	public boolean isEmpty() {
		return (countsByKey == null) || countsByKey.isEmpty();
	}

	public Field getXField() {
		return buildXField(countsByKey.keySet());
	}

	public Field getXField(DistributionReport[] report) {
		// Merging the keys of all non-empty reports lets several reports share one X axis.
		Set xValueSet = new HashSet();
		for (int i = 0; i < report.length; i++) {
			if (!report[i].isEmpty()) {
				xValueSet.addAll(report[i].countsByKey.keySet());
			}
		}
		return buildXField(xValueSet);
	}

	private Field buildXField(Set xValueSet) {
		String xName = getXName();
		Project project = getProject();
		if (isUserField(project.getField(xName))) {
			return buildUserField(project, xName, xValueSet);
		}
		else {
			String[] x = project.getField(xName).getValue();
			x = ArrayUtil.sort(xValueSet, x, 0);
			return new Field(xName, x);
		}
	}

	public Field getYField() {
		throw new UnsupportedOperationException();
	}

	public int getCount(String xField) {
		if (isEmpty()) {
			return 0;
		}
		// Keys without a count read as 0.
		Integer count = (Integer)countsByKey.get(xField);
		return (count == null ? 0 : count.intValue());
	}

	public int getCount(String xField, String yField) {
		throw new UnsupportedOperationException();
	}

	public void setCount(String xField, int count) {
		// lazy initialize
		if (countsByKey == null) {
			countsByKey = new HashMap();
		}
		// add to the existing count
		Integer oldValue = (Integer)countsByKey.get(xField);
		// Adds to any earlier count: setCount("open", 2) then setCount("open", 3) stores 5.
		int newValue = (oldValue == null ? count : oldValue.intValue() + count);
		countsByKey.put(xField, new Integer(newValue));
	}

	public void setCount(String xField, String yField, int count) {
		throw new UnsupportedOperationException();
	}
	
	private Field buildUserField(Project project, String xName, Set xValueSet) {
		Access prjAccess = project.getAccess();
		String[] userId = prjAccess.getAuthors(false).getValue();
		userId = ArrayUtil.sort(xValueSet, userId, 0);

		String[] userName = new String[userId.length];
		for (int i = 0; i < userName.length; i++) {
			userName[i] = prjAccess.getFullname(userId[i]);
		}
		return new Field(xName, userId, userName);
	}
}
