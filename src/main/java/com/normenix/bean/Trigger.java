/*
 * Base class for a named trigger of a project. It holds six multi-value criteria (author,
 * responsible, state, category, severity, priority) and a persisted flag, while subclasses supply
 * load, save and delete. Each criterion can be set either from an array or from a string split on
 * DELIM. It can be read back either as the stored array or as a DELIM-joined string built by
 * toString.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;

public abstract class Trigger {
    /**
     * Used both to split criterion strings in the setters and to join them in toString, so the two
     * forms stay compatible only while both use it.
     */
    public static final char DELIM = '|';

    private String project;
    private String name;
    /**
     * Starts false and changes only through setPersisted.
     */
    private boolean persisted = false;

    /**
     * The array setters store the caller's array without copying it, and the getters hand back the
     * same reference. Changing that array therefore changes this trigger.
     */
    private String[] author;
    private String[] responsible;
    private String[] state;
    private String[] category;
    private String[] severity;
    private String[] priority;

    public Trigger(String project, String name) {
        this.project = project;
        this.name = name;
    }

    public String getProject() {
        return project;
    }

    public String getName() {
        return name;
    }

    public String[] getAuthor() {
        return author;
    }

    public String getAuthorAsString() {
        return toString(author);
    }

    public void setAuthor(String[] author) {
        this.author = author;
    }

    /**
     * Parses the string form that getAuthorAsString produces, and the other five string setters
     * follow the same pattern.
     */
    public void setAuthor(String author) {
        this.author = StringUtil.makeArray(author, DELIM);
    }

    public String[] getResponsible() {
        return responsible;
    }

    public String getResponsibleAsString() {
        return toString(responsible);
    }

    public void setResponsible(String[] responsible) {
        this.responsible = responsible;
    }

    public void setResponsible(String responsibleAsString) {
        this.responsible = StringUtil.makeArray(responsibleAsString, DELIM);
    }

    public String[] getState() {
        return state;
    }

    public String getStateAsString() {
        return toString(state);
    }

    public void setState(String[] state) {
        this.state = state;
    }

    public void setState(String stateAsString) {
        this.state = StringUtil.makeArray(stateAsString, DELIM);
    }

    public String[] getCategory() {
        return category;
    }

    public String getCategoryAsString() {
        return toString(category);
    }

    public void setCategory(String[] category) {
        this.category = category;
    }

    public void setCategory(String categoryAsString) {
        this.category = StringUtil.makeArray(categoryAsString, DELIM);
    }

    public String[] getSeverity() {
        return severity;
    }

    public String getSeverityAsString() {
        return toString(severity);
    }

    public void setSeverity(String[] severity) {
        this.severity = severity;
    }

    public void setSeverity(String severityAsString) {
        this.severity = StringUtil.makeArray(severityAsString, DELIM);
    }

    public String[] getPriority() {
        return priority;
    }

    public String getPriorityAsString() {
        return toString(priority);
    }

    public void setPriority(String[] priority) {
        this.priority = priority;
    }

    public void setPriority(String priorityAsString) {
        this.priority = StringUtil.makeArray(priorityAsString, DELIM);
    }

    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    /**
     * Subclasses implement persistence for the trigger and may fail with a database or info
     * exception.
     */
    public abstract void load() throws DBException, InfoException;

    public abstract void save() throws DBException, InfoException;

    public abstract void delete() throws DBException, InfoException;

    /**
     * If makeString joins ["open","fixed"] as "open|fixed", the result is "open|fixed|" with a
     * trailing DELIM. A null join stays null.
     */
    protected String toString(String[] values) {
        String joined = StringUtil.makeString(values, DELIM);
        return joined == null ? joined : new StringBuffer(joined).append(
                DELIM).toString();
    }
}
