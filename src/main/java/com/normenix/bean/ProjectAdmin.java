/*
 * Wraps a person to offer only the projects they may administer, plus a display label for a
 * project id.
 */
package com.normenix.bean;

import com.normenix.util.DynamicField;
import com.normenix.util.Field;

import java.util.Set;

public class ProjectAdmin extends Admin {

	private Person person;

	public ProjectAdmin(Person person) {
		this.person = person;
	}

	public Field getProjects() {
		DynamicField projects = person.getProjectList();
		// People in the project-admin group, and null or empty lists, get the list unchanged.
		// Others get a new field that keeps only projects found in memory that the person
		// administers.
		if (projects != null && !projects.isEmpty() && !Group.isProjectAdmin(person.getGroup())) {
			DynamicField dynamicField = new DynamicField();
			for (String key : (Set<String>) projects.getValueList()) {
				Project project = Project.getFromMemory(key);
				if (project != null && person.isProjectAdmin(project))
					dynamicField.add(key, projects.getText(key));
			}

			return dynamicField;
		}

		return projects;
	}

	public Field getUsers() {
		return null;
	}

	public String getProjectDisplay(String projectId) {
		Field field = person.getProjectList();
		String shortname = field == null ? null : field.getText(projectId);
		// Builds a label such as "Web (P1)"; an id missing from the list, or a null list, shows
		// just the id.
		return shortname == null ? projectId : new StringBuffer(shortname).append(' ').append('(').append(projectId)
				.append(')').toString();
	}
}
