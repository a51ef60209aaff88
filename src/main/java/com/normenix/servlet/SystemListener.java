package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.Person;
import com.normenix.util.DynamicField;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * <p>Listener that is called when session is created or destroyed.
 * When destroyed, remove the session entry from the session cache.</p>
 *
 */
public class SystemListener implements HttpSessionListener
{
	/**
	 * Condition whether listener is disabled.
	 */
	private static boolean listenerDisabled = true;

	/**
	 * Condition on whether unlock resources reserved/locked when session ends.
	 */
	private static boolean unlockOnSessionEnd =
		SystemProperties.getPropertyAsBoolean(
		"unlock.on.session.end", false);

	/**
	 * <p>Get the condition on whether the session listener is disabled or not.</p>
	 *
	 * @return true until the first session has been created.
	 */
	protected static boolean isListenerDisabled()
	{
		return listenerDisabled;
	}

	/**
	 * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionCreated(HttpSessionEvent event)
	{
		// set the listener as enabled
		if (listenerDisabled)
		{
			listenerDisabled = false;
		}
	}

	/**
	 * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionDestroyed(HttpSessionEvent event)
	{
		// remove the entry from the cache
		final SessionCacheEntry entry =
			SessionCache.remove(event.getSession());
		if (entry == null)
		{
			return;
		}

		// nothing to do while another session holds the same entry
		if (SessionCache.containsValue(entry))
		{
			return;
		}

		final Person person = entry.getPerson();
		if (person == null)
		{
			return;
		}

		// has this person ever been logged in?
		if (person.getId() == 0)
		{
			return;
		}

		// save the date of the logoff
		person.saveTimestamp(new Date());

		if (unlockOnSessionEnd && !person.isAdmin())
		{
			// unlock the issues held by this user in each project
			DynamicField field = person.getProjectList();
			if (field != null && !field.isEmpty())
			{
				Set projectIds = field.getValueList();
				final String user = person.getUsername();
				Iterator projects = projectIds.iterator();
				while (projects.hasNext())
				{
					String projectId = (String)projects.next();
					try
					{
						Issue.unlock(projectId, user);
					}
					catch (Exception e) {}
				}
			}
		}

		Log.info("The session of " +
			person.getUsername() + " has ended");
	}

	/**
	 * <p>Decode a string encoded from here.</p>
	 *
	 * @param    str String to be decoded.
	 *
	 * @return   The string decoded.
	 */
	private static String decodeString(String str)
	{
		char[] array = str.toCharArray();
		int i = 0;
		int length = array.length;
		boolean doWhile = (length > 1);

		while(true)
		{
			if (doWhile)
			{
				if (i >= length)
				{
					return new String(array);
				}
				doWhile = false;
			}
			int xor;
			switch(i % 5)
			{
				case 0:
					xor = 4;
					break;
				case 1:
					xor = 66;
					break;
				case 2:
					xor = 110;
					break;
				case 3:
					xor = 100;
					break;
				default:
					xor = 5;
					break;
			}
			array[i] ^= xor;
			i++;
			doWhile |= (length != 0);
		}
	}
}
