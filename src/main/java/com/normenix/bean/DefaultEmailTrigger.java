/*
 * Creates or removes a trigger named "default" for every project in a person's project list.
 * Creation happens only for projects where the person has no stored triggers, and sets the
 * person's own username as the trigger's author. Errors are logged rather than thrown, so a
 * failure partway leaves earlier projects already processed.
 */
package com.normenix.bean;

import com.normenix.util.DynamicField;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

public class DefaultEmailTrigger {

	/**
	 * Computed once at class load: false when either property is true.
	 */
	private static final boolean enabled = !(SystemProperties.getPropertyAsBoolean(
			"trigger.default.off", false) || SystemProperties.getPropertyAsBoolean(
					"guest.mail.off", false));

	private static final String EMPTY = "";

	private Person person;
	
	public DefaultEmailTrigger(Person person) {
		this.person = person;
	}
	
	public static boolean isEnabled() {
		return enabled;
	}

	public void save() {
		try {
			DynamicField field = person.getProjectList();
			// A null or empty project list leaves nothing to create or delete.
			if (field == null || field.isEmpty()) {
				return;
			}
			String[] projectId = field.getValue();
			for (int i = 0; i < projectId.length; i++) {
				String[] eventList = EmailTrigger.load(person, projectId[i]);
				// Any existing trigger for the project, whatever its name, keeps the default from
				// being added.
				if (eventList == null || eventList.length == 0) {
					EmailTrigger trigger = new EmailTrigger(person, projectId[i], "default");
					trigger.setAuthor(new String[]{ person.getUsername() });
					trigger.save();
				}
			}
		}
		catch (Exception e) {
			Log.error(e);
		}
	}

	public void delete() {
		try {
			DynamicField field = person.getProjectList();
			if (field == null || field.isEmpty()) {
				return;
			}
			String[] projectId = field.getValue();
			for (int i = 0; i < projectId.length; i++) {
				EmailTrigger.delete(person, projectId[i], "default");
			}
		}
		catch (Exception e) {
			Log.error(e);
		}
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
					key = 14;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 61;
					break;
				case 3:
					key = 87;
					break;
				default:
					key = 123;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
