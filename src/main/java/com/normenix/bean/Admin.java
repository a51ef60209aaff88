/*
 * Builds Field option lists for administration screens from project access data, the global group
 * registry and the person registry. Each list method filters a source collection (users not yet in
 * a project, groups not yet attached, users holding a role, or fields of a given kind) into either
 * a name map or parallel name and label arrays. A name map is wrapped in a DynamicField inside a
 * SortedField. Most methods return null when the project is null or nothing matches, but
 * getAvailableUsers returns an empty Field instead. Subclasses supply the project display text,
 * the project list and the user list.
 */
package com.normenix.bean;

import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.SortedField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class Admin implements Serializable {

	public abstract String getProjectDisplay(String name);

	public abstract Field getProjects();

	public abstract Field getUsers();

	/**
	 * Lists each registered username not already in the project's access, mapped to its display
	 * name. A null project or null access excludes no one. Returns an empty Field, not null, when
	 * there are no registered users or every user is already a member.
	 */
	public Field getAvailableUsers(Project project) {
		Persons persons = Persons.getInstance();
		Set allUsers = persons.getUsernames();
		if (allUsers == null || allUsers.isEmpty())
			return new Field();
		Set projectUsers = null;
		if (project != null) {
			Access access = project.getAccess();
			if (access != null)
				projectUsers = access.getAllUsernames();
		}
		Map users = null;
		for (Iterator i = allUsers.iterator(); i.hasNext();) {
			String username = (String) i.next();
			if (projectUsers != null && projectUsers.contains(username))
				continue;
			// The map is created only on the first kept user, so a null map at the end means every
			// user was excluded.
			if (users == null)
				users = new HashMap();
			users.put(username, persons.getDisplay(username));
		}
		if (users == null)
			return new Field();
		DynamicField field = new DynamicField();
		field.set(users);
		return new SortedField(field);
	}

	/**
	 * Lists global group names with each name as its own label, skipping admin groups and the
	 * project's standalone groups. Unlike getAvailableUsers, this returns null when no group
	 * remains.
	 */
	public Field getAvailableGroups(Project project) {
		Map allGroups = Group.getInstance().getAllGroups();
		Set projectGroups = null;
		if (project != null) {
			Access access = project.getAccess();
			if (access != null)
				projectGroups = access.getStandaloneGroups();
		}
		Map groups = null;
		for (Iterator i = allGroups.keySet().iterator(); i.hasNext();) {
			String groupname = (String) i.next();
			if (Group.isAdmin(groupname))
				continue;
			if (projectGroups != null && projectGroups.contains(groupname))
				continue;
			if (groups == null)
				groups = new HashMap();
			groups.put(groupname, groupname);
		}
		if (groups == null)
			return null;
		DynamicField field = new DynamicField();
		field.set(groups);
		return new SortedField(field);
	}

	/**
	 * Keeps only project members whose roles in this project, as returned by Group.getGroup,
	 * contain groupname, and maps each to its display name. Returns null for a missing project or
	 * access, a null member set, or no match.
	 */
	public Field getUsersOfRole(Project project, String groupname) {
		Access access;
		if (project == null
				|| (access = project.getAccess()) == null)
			return null;
		Set projectUsers = access.getAllUsernames();
		if (projectUsers == null)
			return null;
		Map users = null;
		Persons persons = Persons.getInstance();
		for (Iterator i = projectUsers.iterator(); i.hasNext();) {
			String username = (String) i.next();
			Set roles = Group.getGroup(project, username);
			if (roles == null || !roles.contains(groupname))
				continue;
			if (users == null)
				users = new HashMap();
			users.put(username, persons.getDisplay(username));
		}
		if (users == null)
			return null;
		DynamicField field = new DynamicField();
		field.set(users);
		return new SortedField(field);
	}

	/**
	 * Lists every non-admin group name. A type group is listed twice, plain and in brackets, so
	 * "dev" yields both "dev" and "[dev]". The map always exists here, so no groups gives an empty
	 * sorted Field rather than null.
	 */
	public Field getGroups() {
		Group inner = Group.getInstance();
		Map allGroups = inner.getAllGroups();
		Map groups = new HashMap();
		for (Iterator i = allGroups.keySet().iterator(); i.hasNext();) {
			String groupname = (String) i.next();
			if (Group.isAdmin(groupname))
				continue;
			groups.put(groupname, groupname);
			// The plain name is stored before groupname is reassigned to its bracketed form.
			if (inner.isTypeGroup(groupname)) {
				groupname = new StringBuffer(groupname).insert(0, '[').append(
						']').toString();
				groups.put(groupname, groupname);
			}
		}
		DynamicField field = new DynamicField();
		field.set(groups);
		return new SortedField(field);
	}

	/**
	 * Keeps the project's standalone groups whose access code equals accessCode. equals is called
	 * on accessCode, so it must be non-null whenever the project has standalone groups. Returns
	 * null if nothing matches.
	 */
	public Field getGroups(Project project, String accessCode) {
		if (project == null)
			return null;
		Access access = project.getAccess();
		if (access == null)
			return null;
		Map groups = null;
		Set standaloneGroups = access.getStandaloneGroups();
		for (Iterator i = standaloneGroups.iterator(); i.hasNext();) {
			String groupname = (String) i.next();
			if (!accessCode.equals(access.getAccessCodeOfGroup(groupname)))
				continue;
			if (groups == null)
				groups = new HashMap();
			groups.put(groupname, groupname);
		}
		if (groups == null)
			return null;
		DynamicField field = new DynamicField();
		field.set(groups);
		return new SortedField(field);
	}

	/**
	 * Both getUsers overloads delegate to the project's Access with the flag true, and return null
	 * when the project or its access is missing.
	 */
	public Field getUsers(Project project, String accessCode) {
		if (project == null)
			return null;
		Access access = project.getAccess();
		return access != null ? access
				.getUsers(accessCode, true) : null;
	}

	public Field getUsers(Project project, String[] accessCodes) {
		if (project == null)
			return null;
		Access access = project.getAccess();
		return access != null ? access.getUsers(accessCodes, true)
				: null;
	}

	public Field getUsersWithDefaultRole(Project project) {
		if (project == null)
			return null;
		Access access = project.getAccess();
		return access != null ? access
				.getUsersWithDefaultRole() : null;
	}

	public Field getUserRoleMap(Project project) {
		if (project == null)
			return null;
		Access access = project.getAccess();
		return access != null ? access.getUserRoleMap() : null;
	}

	/**
	 * Works in two passes. The first keeps names of fields that have a menu; the second looks up
	 * each kept field's label. For fields {a, b, c} where only b has a menu, the result holds
	 * names {b} and labels {label of b}.
	 */
	public Field getMenuFields(Project project) {
		if (project == null)
			return null;
		String[] fields = project.getFields();
		ArrayList vector = null;
		for (int i = 0; i < fields.length; i++) {
			String fieldname = fields[i];
			Field menu = project.getMenuField(fieldname);
			if (menu == null)
				continue;
			if (vector == null)
				vector = new ArrayList(fields.length);
			vector.add(fieldname);
		}
		if (vector == null)
			return null;
		fields = (String[]) vector.toArray(new String[0]);
		String[] labels = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			Field field = project.getField(fields[i]);
			labels[i] = field.getLabel();
		}
		return new Field(null, fields, labels);
	}

	/**
	 * Selects fields that are text or menu fields, after dropping reserved names and user, URL and
	 * object fields. Labels are built with the same two-pass pattern as getMenuFields.
	 */
	public Field getDrivingFields(Project project) {
		if (project == null)
			return null;
		String[] fields = project.getFields();
		ArrayList vector = null;
		for (int i = 0; i < fields.length; i++) {
			String fieldname = fields[i]; 
			// 跳过保留的字段名
			if (fieldname == null || fieldname.equals("synopsis") || fieldname.equals("detail") 
					|| fieldname.equals("response") || fieldname.equals("cc")
					|| fieldname.equals("attachment") || fieldname.equals("notes"))
				continue;
			// 排除掉User，URL，Object类型的字段
			Field field = project.getField(fieldname);
			// project.getField must return a field for every non-reserved name, because its result
			// is dereferenced without a null check.
			if(field.isUserField() || field.isURLField() || field.isObjectField()){
				continue;
			}
			// 保留text和Menu类型的字段
			if(field.isTextField() || project.getMenuField(fieldname) != null){
				if (vector == null)
					vector = new ArrayList(fields.length);
				vector.add(fieldname);
			}
		}
		if (vector == null)
			return null;
		fields = (String[]) vector.toArray(new String[0]);
		String[] labels = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			Field field = project.getField(fields[i]);
			labels[i] = field.getLabel();
		}
		return new Field(null, fields, labels);
	}

	/**
	 * Keeps fields that both pass FieldID.isCustomField and report isMenuField, and returns null
	 * if none do.
	 */
	public Field getCustomMenuFields(Project project) {
		if (project == null)
			return null;
		String[] fields = project.getFields();
		ArrayList vector = null;
		for (int i = 0; i < fields.length; i++) {
			String fieldname = fields[i];
			if (!FieldID.isCustomField(fieldname))
				continue;
			Field field = project.getField(fieldname);
			if (!field.isMenuField())
				continue;
			if (vector == null)
				vector = new ArrayList(fields.length);
			vector.add(fieldname);
		}
		if (vector == null)
			return null;
		fields = (String[]) vector.toArray(new String[0]);
		String[] labels = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			Field field = project.getField(fields[i]);
			labels[i] = field.getLabel();
		}
		return new Field(null, fields, labels);
	}

	/**
	 * Keeps date fields only. Every name from getFields must resolve to a field here, since each
	 * one is dereferenced.
	 */
	public Field getDateFields(Project project) {
		if (project == null)
			return null;
		String[] fields = project.getFields();
		ArrayList vector = null;
		for (int i = 0; i < fields.length; i++) {
			String fieldname = fields[i];
			Field field = project.getField(fieldname);
			if (!field.isDateField())
				continue;
			if (vector == null)
				vector = new ArrayList(fields.length);
			vector.add(fieldname);
		}
		if (vector == null)
			return null;
		fields = (String[]) vector.toArray(new String[0]);
		String[] labels = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			Field field = project.getField(fields[i]);
			labels[i] = field.getLabel();
		}
		return new Field(null, fields, labels);
	}

	// XOR each character with a repeating five-value key
	private static String decodeXor(final String input)
    {
        // The key position is i % 5, so the key repeats every five characters. XOR undoes itself,
        // so applying this function to its own output returns the original input.
        final char[] chars = input.toCharArray();
        final int len = chars.length;

        for (int i = 0; i < len; i++)
        {

            int x;
            switch (i % 5)
            {
            case 0:
                x = 100;
                break;
            case 1:
                x = 113;
                break;
            case 2:
                x = 43;
                break;
            case 3:
                x = 10;
                break;
            default:
                x = 33;
                break;
            }
            chars[i] ^= x;
        }

        return new String(chars);
    }
}
