package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Query;
import com.normenix.bean.Report;
import com.normenix.security.SecureRandomGenerator;
import com.normenix.util.DateFormater;
import com.normenix.util.DateTime;
import com.normenix.util.log.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <p>Static methods to store and retrieve objects (Person, Issue, etc)
 * in the session cache entry that belongs to a user session.</p>
 *
 */
public class SessionUtil
{
	/**
	 * The name of the parameter for the message to be displayed
	 * on the top of the next page that the user views.
	 */
	protected final static String messageParamName = "msg";

	/**
	 * The name of the session key for the message to be displayed
	 * on the top of the next page that the user views.
	 */
	protected final static String messageSessionKey = "message";

	/**
	 * The name of the attribute for the secret token used to verify
	 * the "identity" of the user.
	 */
	private final static String tokenAttrName = "token";

	/**
	 * The name of the attribute for the unique cookies for each session.
	 */
	private final static String cookieAttrName = "cookie";

	/**
	 * <p>Get the message from the session object.  A check with the message
	 * parameter name comparing with a non-null value is to make sure the 
	 * message is meant to be for the session.</p>
	 *
	 * @param  session    the session object.
	 * @param  request    the HttpServletRequest containing the parameter.
	 *
	 * @return the message if found; null otherwise, or session is null.
	 */
	public static String getMessage(HttpSession session,
		HttpServletRequest request)
	{
		// Do nothing if either object is missing.
		String message = null;
		if (session != null && request.getParameter(
			messageParamName) != null)
		{
			SessionCacheEntry entry = getCacheEntry(session);
			if (entry != null)
			{
				message = entry.getMessage();
			}
			if (message != null)
			{
				entry.setMessage(null);
			}
		}
		return message;
	}

	/**
	 * <p>Put the message into the session object as an attribute.</p>
	 *
	 * @param  session    the session object.
	 * @param  message    the message object.
	 *
	 * @return the message parameter name.
	 */
	public static String setMessage(HttpSession session, String message)
	{
		if (session != null && message != null)
		{
			getOrCreateCacheEntry(session).setMessage(message);
		}
		return messageParamName;
	}

	/**
	 * <p>Get the interface language from the session object.</p>
	 *
	 * @param  session       the session object.
	 *
	 * @return the language; or null if session is null, the language is
	 *     not found, or the session is already invalidated.
	 */
	public static String getLanguage(HttpSession session)
	{
		try
		{
			return (session == null) ?
				null : (String)session.getAttribute("language");
		}
		catch (IllegalStateException e)
		{
			Log.warn(e);
		}
		return null;
	}

	/**
	 * <p>Set the interface language in the session object.</p>
	 *
	 * @param  session       the session object.
	 * @param  language      the language to be set.
	 */
	protected static void setLanguage(HttpSession session, String language)
	{
		if (language != null)
		{
			String key = "language";
			session.setAttribute(key, language);
		}
	}

	/**
	 * <p>Get the token from the session object.</p>
	 *
	 * @param  session  the session object.
	 *
	 * @return the secure random token string.
	 */
	public static String getToken(HttpSession session)
	{
		String key = tokenAttrName;
		String displayed = (String)session.getAttribute(key);
		if (displayed == null)
		{
			displayed = SecureRandomGenerator.get();
			session.setAttribute(key, displayed);
		}
		return displayed;
	}

	/**
	 * <p>Validate a token displayed with a request/response.</p>
	 *
	 * @param  session   the session object.
	 * @param  token     the token from Http request.
	 *
	 * @return true if the token matches; false otherwise.
	 */
	public static boolean validToken(HttpSession session, String token)
	{
		return ((token != null && session != null) ?
			token.equals((String)session.getAttribute(
			tokenAttrName)) : false);
	}

	/**
	 * <p>Add the cookie (random string) for each session.</p>
	 *
	 * @param  session    the session object.
	 *
	 * @return the new cookie string added.
	 */
	protected static String addCookie(HttpSession session)
	{
		String random = SecureRandomGenerator.get();
		String key = cookieAttrName;
		session.setAttribute(key, random);
		return random;
	}

	/**
	 * <p>Get the existing cookie (random string) for the session.</p>
	 *
	 * @param  session    the session object.
	 *
	 * @return the old cookie.
	 */
	protected static String getCookie(HttpSession session)
	{
		String key = cookieAttrName;
		return (String)session.getAttribute(key);
	}

	/**
	 * <p>Get a cache entry related to the session.</p>
	 *
	 * @param  session   the session object.
	 *
	 * @return the session cache entry.
	 */
	private static SessionCacheEntry getCacheEntry(HttpSession session)
	{
		return SessionCache.get(session);
	}

	/**
	 * <p>Get or create a cache entry related to the session.</p>
	 *
	 * @param  session   the session object.
	 *
	 * @return the session cache entry.
	 */
	private static SessionCacheEntry getOrCreateCacheEntry(HttpSession session)
	{
		return SessionCache.getOrCreate(session);
	}

	/**
	 * <p>Get the <b>Person</b> object from the session object.</p>
	 *
	 * @param  session  the session object.
	 *
	 * @return the person object; or null if not found.
	 */
	public static Person getPerson(HttpSession session)
	{
		if (session == null)
		{
			return null;
		}

		// get the Person object
		SessionCacheEntry entry = getCacheEntry(session);
		return ((entry != null) ? entry.getPerson() : (Person)null);
	}

	/**
	 * <p>Is this user an administrator of a project.</p>
	 *
	 * @param  session   the session object.
	 *
	 * @return <B>true</B> if "this" user is an admin for the project;
	 *     <B>false</B> if not or no person is found.
	 */
	public static boolean isAdminUser(HttpSession session)
	{
		Person person = getPerson(session);
		return (person != null && person.isAdmin());
	}

	/**
	 * <p>Set the <b>Person</b> object into session as an attribute.</p>
	 *
	 * @param  session  the session object.
	 * @param  person   the person object.
	 */
	protected static void setPerson(HttpSession session, Person person)
	{
		if (session == null || person == null)
		{
			return;
		}

		SessionCacheEntry entry = getOrCreateCacheEntry(session);
		entry.setPerson(person);
		person.saveTimestamp(new Date());
	}

	/**
	 * <p>Get the issue object from the session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the key to find the issue object.
	 *
	 * @return the issue object.
	 */
	public static Issue getIssue(HttpSession session, String key)
	{
		if (session == null)
		{
			return null;
		}

		// get the Issue object
		SessionCacheEntry entry = getCacheEntry(session);
		return ((entry != null) ? entry.getIssue(key) : null);
	}

	/**
	 * <p>Set the <b>Issue</b> object into session as an attribute.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the key to find the issue object.
	 * @param  issue    the issue object.
	 */
	public static void setIssue(HttpSession session, String key, Issue issue)
	{
		if (session == null || key == null || issue == null)
		{
			return;
		}

		getOrCreateCacheEntry(session).setIssue(key, issue);
	}

	/**
	 * <p>Get the issue list object from the session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the key to find the issue list object.
	 *
	 * @return the issue list object.
	 */
	public static IssueList getIssueList(HttpSession session, String key)
	{
		if (session == null)
		{
			return null;
		}

		// get the IssueList object
		SessionCacheEntry entry = getCacheEntry(session);
		return ((entry != null) ? entry.getIssueList(key) : null);
	}

	/**
	 * <p>Set the <b>IssueList</b> object into session as an attribute.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the key to find the issue list object.
	 * @param  list     the issue list object.
	 */
	public static void setIssueList(HttpSession session, String key,
		IssueList list)
	{
		if (session == null || key == null || list == null)
		{
			return;
		}

		getOrCreateCacheEntry(session).setIssueList(key, list);
	}

	/**
	 * <p>Set the updated array of issues into session as an attribute
	 * if the list of issues already exists; create one otherwise.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the key to find the issue list object.
	 * @param  issues   the issue array.
	 */
	protected static void setIssueArray(HttpSession session, String key,
		Issue[] issues)
	{
		IssueList list = getIssueList(session, key);
		if (list != null)
		{
			list.setIssues(issues);
		}
		else
		{
			setIssueList(session, key, new IssueList(issues));
		}
	}

	/**
	 * <p>Remove the <b>Issue</b> object from session.</p>
	 *
	 * @param  session  the session object.
	 * @param  name     the session key for the issue.
	 * @param  id       the issue number.
	 *
	 * @return the issue that was removed.
	 */
	protected static Issue removeIssueLocked(HttpSession session,
		String name, int id)
	{
		if (session == null)
		{
			return null;
		}

		// remove the Issue object
		SessionCacheEntry entry = getCacheEntry(session);
		return ((entry != null) ?
			entry.removeIssueLocked(new StringBuffer().append(name).
			append(id).toString()) : null);
	}

	/**
	 * <p>Set the <b>old Issue</b> object into session as an attribute.</p>
	 *
	 * @param  session  the session object.
	 * @param  name     the session key for the issue.
	 * @param  issue    the old issue object.
	 */
	protected static void setIssueLocked(HttpSession session,
		String name, Issue issue)
	{
		if (session == null || name == null || issue == null)
		{
			return;
		}

		getOrCreateCacheEntry(session).setIssueLocked(new StringBuffer(name).
			append(issue.getId()).toString(), issue);
	}

	/**
	 * <p>Get the issue form associated with this session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the session key for the issue form.
	 *
	 * @return the issue form found from the session; null if
	 *     not found or session is null.
	 */
	public static IssueForm getIssueForm(HttpSession session, String key)
	{
		if (session == null)
		{
			return null;
		}

		SessionCacheEntry entry = getCacheEntry(session);
		return ((entry != null) ? entry.getIssueForm(key) : null);
	}

	/**
	 * <p>Set the issue form associated with this session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the session key for the issue form.
	 * @param  form     the issue form object.
	 */
	protected static void setIssueForm(HttpSession session, String key,
		IssueForm form)
	{
		if (session == null || key == null || form == null)
		{
			return;
		}

		getOrCreateCacheEntry(session).setIssueForm(key, form);
	}

	/**
	 * <p>Remove the issue form associated with this session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the session key for the issue form.
	 */
	protected static void removeIssueForm(HttpSession session, String key)
	{
		if (session == null)
		{
			return;
		}

		SessionCacheEntry entry = getCacheEntry(session);
		if (entry != null)
		{
			entry.removeIssueForm(key);
		}
	}

	/**
	 * <p>Get the query object associated with this session for the
	 * project of the current person.</p>
	 *
	 * @param  session  the session object.
	 *
	 * @return the query object; null if not found.
	 */
	public static Query getQuery(HttpSession session)
	{
		if (session == null)
		{
			return null;
		}

		// get the cache entry and person
		SessionCacheEntry entry = getCacheEntry(session);
		Query query = null;
		if (entry != null && entry.getPerson() != null)
		{
			query = entry.getQuery(entry.getPerson().getProjectId());
		}

		return query;
	}

	/**
	 * <p>Get the query object associated with this session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the name used for mapping the query
	 *     to the session object.
	 *
	 * @return the query object; null if not found.
	 */
	public static Query getQuery(HttpSession session, String key)
	{
		if (session == null)
		{
			return null;
		}

		// get the cache entry
		SessionCacheEntry entry = getCacheEntry(session);
		return ((entry != null) ? entry.getQuery(key) : null);
	}

	/**
	 * <p>Set the query object associated with this session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the name used for mapping the query to the session object.
	 * @param  query    the query object.
	 */
	public static void setQuery(HttpSession session, String key, Query query)
	{
		if (session == null || key == null || query == null)
		{
			return;
		}

		getOrCreateCacheEntry(session).setQuery(key, query);
	}

	/**
	 * <p>Remove the query object associated with this session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the name used for mapping the query
	 *     to the session object.
	 */
	protected static void removeQuery(HttpSession session, String key)
	{
		if (session == null)
		{
			return;
		}

		SessionCacheEntry entry = getCacheEntry(session);
		if (entry != null)
		{
			entry.removeQuery(key);
		}
	}

	/**
	 * <p>Get the report object associated with this session for the
	 * project of the current person.</p>
	 *
	 * @param  session  the session object.
	 *
	 * @return the report object; null if not found.
	 */
	public static Report getReport(HttpSession session)
	{
		if (session == null)
		{
			return null;
		}

		// get the cache entry
		SessionCacheEntry entry = getCacheEntry(session);
		Report report = null;
		if (entry != null && entry.getPerson() != null)
		{
			report = entry.getReport(entry.getPerson().getProjectId());
		}

		return report;
	}

	/**
	 * <p>Get the report object associated with this session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the name used for mapping the report to the
	 *     session object.
	 *
	 * @return the report object; null if not found.
	 */
	public static Report getReport(HttpSession session, String key)
	{
		if (session == null)
		{
			return null;
		}

		// get the cache entry
		SessionCacheEntry entry = getCacheEntry(session);
		return ((entry != null) ? entry.getReport(key) : null);
	}

	/**
	 * <p>Set the report associated with this session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the name used for mapping the report to the session object.
	 * @param  report   the report object.
	 */
	protected static void setReport(HttpSession session, String key, Report report)
	{
		if (session == null || key == null || report == null)
		{
			return;
		}

		getOrCreateCacheEntry(session).setReport(key, report);
	}

	/**
	 * <p>Get a URL associated with this session.</p>
	 *
	 * @param  session   the session object.
	 * @param  key       the name used for mapping the URL to the session object.
	 * @param  token     the token to get added to the URL (may be
	 *     called multiple times for the same URL).
	 *
	 * @return the URL found.
	 */
	public static String getReferUrl(HttpSession session, String key,
		String token)
	{
		if (session == null)
		{
			return null;
		}

		// get the cache entry
		SessionCacheEntry entry = getCacheEntry(session);
		String name = "form";
		String url = ((entry != null) ? entry.getReferUrl(key) : null);
		url = ServletUtil.resetRequestParameter(url, name, token);

		// if token is to be added onto the end and if not already there
		if (url != null && token != null && url.
			indexOf(name) == -1)
		{
			// append the url with the query token
			StringBuffer buf = new StringBuffer(url);
			if (url.indexOf('?') != -1)
			{
				buf.append('&').append(name).append('=').append(token);
			}
			else
			{
				buf.append('?').append(name).append('=').append(token);
			}
			url = buf.toString();
		}

		return url;
	}

	/**
	 * <p>Set the document URL associated with this session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the name used for mapping the URL to the session object.
	 * @param  url      the url for the session key.
	 */
	public static void setReferUrl(HttpSession session, String key, String url)
	{
		if (session == null || key == null || url == null)
		{
			return;
		}

		getOrCreateCacheEntry(session).setReferUrl(key, url);
	}

	/**
	 * <p>Remove the URL associated with this session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key      the name used for mapping the URL
	 *     to the session object.
	 */
	public static void removeReferUrl(HttpSession session, String key)
	{
		if (session == null)
		{
			return;
		}

		SessionCacheEntry entry = getCacheEntry(session);
		if (entry != null)
		{
			entry.removeReferUrl(key);
		}
	}

	/**
	 * <p>Get the saved system time object from the session object.</p>
	 *
	 * @param  session  the session object.
	 *
	 * @return the time object.
	 */
	public static DateTime getDateTime(HttpSession session)
	{
		if (session == null)
		{
			return null;
		}

		// get the DateTime object
		SessionCacheEntry entry = getCacheEntry(session);
		return ((entry != null) ? entry.getDateTime() : (DateTime)null);
	}

	/**
	 * <p>Save the system time for page displays within session.</p>
	 *
	 * @param  session  the session object.
	 * @param  time     the time object.
	 */
	protected static void setDateTime(HttpSession session, DateTime time)
	{
		if (session != null && time != null)
		{
			getOrCreateCacheEntry(session).setDateTime(time);
		}
	}

	/**
	 * <p>Get the last report object associated with this session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key  the key of the last report.
	 *
	 * @return the last report object for the given key.
	 */
	protected static Map getLastReport(HttpSession session, String key)
	{
		if (session == null)
		{
			return null;
		}

		// get the cache entry
		SessionCacheEntry entry = getCacheEntry(session);
		return ((entry != null) ? entry.getLastReport(key) : null);
	}

	/**
	 * <p>Set the last report associated with this session.</p>
	 *
	 * @param  session  the session object.
	 * @param  key  the key of the last report.
	 * @param  report   the report map.
	 */
	protected static void setLastReport(HttpSession session, String key,
		Map report)
	{
		if (session == null || key == null || report == null)
		{
			return;
		}

		getOrCreateCacheEntry(session).setLastReport(key, report);
	}

	/**
	 * <p>Get last session object with the given form id.</p>
	 *
	 * @param  formId      the issue form id in session.
	 *
	 * @return the session object found.
	 */
	protected static HttpSession getLastSessionWithFormId(String formId)
	{
		Iterator it = SessionCache.iterator();
		long now = System.currentTimeMillis();
		HttpSession session = null;

		while (it.hasNext())
		{
			String key = (String)it.next();
			SessionCacheEntry entry = SessionCache.get(key);
			session = entry.getSession();

			// session must exist and have been idle less than 30 minutes
			if (session != null && (now - session.getLastAccessedTime() <
				1800000L))
			{
				// check for the same form id in session
				IssueForm form = entry.getIssueForm(formId);
				if (form != null)
				{
					if (formId.equals(form.getId()))
					{
						return session;
					}
				}
			}
		}
		return null;
	}

	/**
	 * <p>Get the list of logined users.</p>
	 *
	 * @return set of rows with display name, login date and access date.
	 */
	protected static Set getActiveUsers()
	{
		Set set = new TreeSet(new StringArrayComparator());
		Iterator it = SessionCache.iterator();
		DateFormat format = DateFormater.getDefault();

		while (it.hasNext())
		{
			String key = (String)it.next();
			SessionCacheEntry entry = SessionCache.get(key);
			Person person = entry.getPerson();
			HttpSession session = entry.getSession();
			Date timestamp = ((person == null) ? (Date)null :
				person.getTimestamp());
			long lastAccess = ((session == null) ? 0 :
				session.getLastAccessedTime());

			// only a person with a known last access time is listed
			if (person != null && lastAccess != 0)
			{
				// array - name, login date, access date
				String[] row = new String[3];
				row[0] = person.getDisplay();
				row[1] = null;
				row[2] = format.format(new Date(lastAccess));
				if(timestamp != null)
				{
					row[1] = format.format(timestamp);
				}
				set.add(row);
			}
		}
		return set;
	}

	/**
	 * <p>Does the session cached under the given key belong to the given user?</p>
	 *
	 * @return true if the session's person has the given username; false otherwise.
	 */
	protected static boolean containsUserOfSession(
		String username, String key)
	{
		if (username != null && key != null)
		{
			SessionCacheEntry entry = SessionCache.get(key);

			if (entry != null)
			{
				Person personInCache = entry.getPerson();
				if (personInCache != null)
				{
					return username.equals(personInCache.getUsername());
				}
			}
		}
		return false;
	}

	/**
	 * <p>Is there a session with the same user?</p>
	 *
	 * @return true if there's a session for the same user; false otherwise.
	 */
	protected static boolean containsUser(Person person)
	{
		if (person != null)
		{
			SessionCacheEntry entry = new SessionCacheEntry();
			entry.setPerson(person);
			return SessionCache.containsValue(entry);
		}
		return false;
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
					xor = 50;
					break;
				case 1:
					xor = 22;
					break;
				case 2:
					xor = 120;
					break;
				case 3:
					xor = 118;
					break;
				default:
					xor = 43;
					break;
			}
			array[i] ^= xor;
			i++;
			doWhile |= (length != 0);
		}
	}
}
