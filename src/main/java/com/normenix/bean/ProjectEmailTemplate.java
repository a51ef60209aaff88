/*
 * Represents an email template tied to a project whose email address is passed to EmailTemplate
 * along with the subject and content, and carries a usage count and a from-database flag; save and
 * delete hand the object to ProjectEmailTemplateEntity.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;
import com.normenix.persistence.DBException;
import com.normenix.persistence.ProjectEmailTemplateEntity;

public class ProjectEmailTemplate extends EmailTemplate {
	private Project project;

	private int usage;

	private boolean fromDb;

	public ProjectEmailTemplate(Project project, String subject, String content) {
		// The project must be non-null, because its email address is read before the field is set.
		super(project.getEmailAddress(), subject, content);
		this.project = project;
	}

	public Project getProject() {
		return project;
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	public boolean isFromDb() {
		return fromDb;
	}

	public void setFromDb(boolean fromDb) {
		this.fromDb = fromDb;
	}

	public void save() throws DBException {
		ProjectEmailTemplateEntity.save(this);
	}

	public void delete() throws DBException {
		ProjectEmailTemplateEntity.delete(this);
	}
}
