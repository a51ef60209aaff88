/*
 * Abstract base for a count report over one or two named fields of a person's project. It holds
 * the person, the x and y field names, an optional project list and a filter. Loading is handed to
 * ReportEntity, which receives the report itself, so the counts are filled in through the
 * subclass's setCount methods. Readers then use getXField/getYField and getCount.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.ReportEntity;
import com.normenix.util.Field;
import com.normenix.util.StringUtil;

import java.io.Serializable;
import java.util.Date;

public abstract class Report implements Serializable {

	private Person         			person;
	private String					xName;
	private String					yName;
	private Field					projectList;
	private Filter               	filter;

	public Report(Person person, String xName) {
		this.person  = person;
		this.xName    = xName;
	}

	public Report(Person person, String xName, String yName) {
		this(person, xName);
		this.yName    = yName;
	}

	public void load() throws DBException {
		ReportEntity.load(this);
	}

	public void load(Date fromDate, Date toDate) throws DBException {
		ReportEntity.load(this, fromDate, toDate);
	}

	public Person getPerson() {
		return person;
	}

	/**
	 * The project always comes from the person, so a null person throws here and also in the
	 * fallback branch of getProjectNames.
	 */
	public Project getProject() {
		return person.getProject();
	}

	public String getXName() {
		return xName;
	}

	public String getYName() {
		return yName;
	}

	public Field getProjectList() {
		return projectList;
	}

	public void setProjectList(Field projectList) {
		this.projectList = projectList;
	}

	/**
	 * When the project list holds entries, its text is joined with ", ". An unset or empty list
	 * falls back to the name of the person's own project, so a name is always produced.
	 */
	public String getProjectNames() {
		return projectList != null && !projectList.isEmpty()
			? StringUtil.makeString(projectList.getText(), ", ")
			: getProject().getName();
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public abstract boolean isEmpty();
	public abstract Field getXField();
	public abstract Field getYField();
	public abstract int getCount(String xValue);
	public abstract void setCount(String xValue, int count);
	public abstract int getCount(String xValue, String yValue);
	public abstract void setCount(String xValue, String yValue, int count);

	/**
	 * Fields named originator or author, in any letter case, count as user fields even when the
	 * field itself does not say so. A null field throws on getName.
	 */
	protected boolean isUserField(Field field) {
		return "originator".equalsIgnoreCase(field.getName())
			|| "author".equalsIgnoreCase(field.getName())
			|| field.isUserField();
	}

// XOR each character with a repeating five-value key; the first character is always read
private static String xorDecode(String s) {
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
        case 0: key = '`'; break;
        case 1: key = 39; break;
        case 2: key = 51; break;
        case 3: key = 61; break;
        case 4: key = '\u0017'; break;
    }
    return key;
}

}
