package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.EmailTriggerEntity;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.util.Set;

/**
 * Trigger that sends e-mail notifications to a subscriber.
 */
public class EmailTrigger extends Trigger {

	/**
	 * subscriber
	 */
	private Person person;
	
	/**
	 * monitored user IDs
	 */
	private String[] assignable;
	
	/**
	 * Return the subscriber
	 * @return the person
	 */
	public Person getPerson() {
		return person;
	}
	
	/**
	 * Returns the monitored users
	 * @return array of user IDs
	 */
	public String[] getAssignable() {
		return assignable;
	}
	
	/**
	 * Returns the monitored users
	 * @return delimited String of user IDs
	 */
	public String getAssignableAsString() {
		return toString(assignable);
	}
	
	/**
	 * Set the users
	 * @param assignableList array of user IDs
	 */
	public void setAssignable(String[] assignableList) {
		this.assignable = assignableList;
	}
	
	/**
	 * Set the users
	 * @param assignableList user IDs separated by '|'
	 */
	public void setAssignable(String assignableList) {
		this.assignable = StringUtil.makeArray(assignableList, '|');
	}
	
	/**
	 * Constructs a trigger of the subscriber
	 * @param person the subscriber
	 * @param proj project to listen to
	 * @param orig trigger name
	 */
	public EmailTrigger(Person person, String proj, String orig) {
		super(proj, orig);
		this.person = person;
	}

	public void load() throws DBException, InfoException {
		EmailTriggerEntity.load(this);
	}
	
	public void save() throws DBException, InfoException {
		EmailTriggerEntity.save(this);
	}
	
	public void delete() throws DBException, InfoException {
		if (isPersisted()) {
			EmailTriggerEntity.delete(person, getProject(), getName());
		}
	}
	
	/**
	 * Loads the triggers stored for the person and project
	 * @param person the subscriber
	 * @param projId the project
	 */
	public static String[] load(Person person, String projId) throws DBException, InfoException {
		return (String[]) EmailTriggerEntity.load(person, projId).toArray(new String[0]);
	}
	
	/**
	 * Deletes a trigger of the person for the project
	 */
	public static void delete(Person person, String projId, String user) 
			throws DBException, InfoException {
	
		EmailTriggerEntity.delete(person, projId, user);
	}
	
	public static Set getEmails(String proj, Set recipientId, String origUserId, String prevAssigned,
							String category, String severity, String priority, String assigned, String state) {
		Set emails = null;
		try {
			emails = EmailTriggerEntity.getEmails(
					proj, recipientId, new String[] {
						origUserId, prevAssigned, category, severity, priority, assigned, state });
		}
		catch (InfoException err) {
			Log.info("Cannot read the e-mail triggers: "+err.getMessage());
		}
		catch (Exception e) {
			Log.error(e);
		}
		return emails;
	}

	public boolean isNull() {
			return (getAuthor() == null || getAuthor().length == 0)
				&& (getResponsible() == null || getResponsible().length == 0)
				&& (getState() == null || getState().length == 0)
				&& (getCategory() == null || getCategory().length == 0)
				&& (getSeverity() == null || getSeverity().length == 0)
				&& (getPriority() == null || getPriority().length == 0)
				&& (getAssignable() == null || getAssignable().length == 0);
	}

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decodeString(String str) {
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 117;
					break;
				case 1:
					key = 69;
					break;
				case 2:
					key = 64;
					break;
				case 3:
					key = 36;
					break;
				default:
					key = 97;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
