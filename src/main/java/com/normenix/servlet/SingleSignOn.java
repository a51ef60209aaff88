package com.normenix.servlet;

import com.normenix.bean.Person;
import com.normenix.util.SystemProperties;
import com.normenix.util.http.HttpPost;
import com.normenix.util.log.Log;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <p>This class provides Single Sign-On capabilities.  Any Single
 * Sign-On provider must extend this class and specify the name in
 * the System Property.</p>
 *
 */
public abstract class SingleSignOn
{
	/**
	 * The System Property for the Single Sign-On provider.
	 */
	private final static String propertyNameKey = "sso.provider";
	private final static String containerProvider = "container";

	/**
	 * The Single Sign-On provider.
	 */
	private static SingleSignOn ssoProvider = null;

    static
    {
		try
		{
			String key = propertyNameKey;
			String provider = SystemProperties.getProperty(key);
			if (provider != null && provider.length() != 0)
			{
				if (provider.equalsIgnoreCase(containerProvider))
				{
					ssoProvider = new ContainerAuth();
					Log.info("Single sign-on by the container (ContainerAuth)");
				}
				else
				{
					ssoProvider =
						(SingleSignOn)Class.forName(provider).newInstance();
					Log.info("Single sign-on provider: " + provider);
				}
			}
			else
			{
				Log.debug("No single sign-on provider");
			}
		}
		catch (Throwable t)
		{
			try
			{
				Log.error(t);
			}
			catch (Throwable u)
			{
				t.printStackTrace();
			}
		}
	}

	/**
	 * <p>Return the authenticated user if signed on.</p>
	 *
	 * @param    req - The HttpServletRequest.
	 *
	 * @return    The username of the authenticated user.
	 */
	public abstract String getAuthenticatedUser(HttpServletRequest req);

	/**
	 * <p>Return the timezone from the timezone parameter, or from a
	 * request header, if any.</p>
	 *
	 * @param    req - The HttpServletRequest.
	 *
	 * @return    The timezone name
	 */
	public static String getTimezone(HttpServletRequest req)
	{
		String timezone = req.getParameter("timezone");
		if (timezone == null)
		{
			timezone = req.getHeader("X-Timezone");
		}
		return timezone;
	}

	/**
	 * <p>Return whether the user is authenticated.</p>
	 *
	 * @param    req    The HttpServletRequest.
	 *
	 * @return    true if login is a success; false otherwise.
	 */
	public final static boolean isUserAuthenticated(HttpServletRequest req)
	{
		if (ssoProvider == null)
		{
			return false;
		}

		final String username = ssoProvider.getAuthenticatedUser(req);
		if (username != null)
		{
			Person person = new Person();
			req.getSession().setAttribute("sso", person);
			person.setUsername(username);
			person.setAuthenticated(true);
			return true;
		}

		return false;
	}

	/**
	 * <p>Return the user authenticated.</p>
	 *
	 * @param    session    The HttpSession.
	 *
	 * @return    the person object representing authenticated user logged in.
	 */
	protected final static Person getPersonAuthenticated(HttpSession session)
	{
		if (ssoProvider == null)
		{
			return null;
		}

		String key = "sso";
		Person person = (Person)session.getAttribute(key);
		if (person != null)
		{
			session.removeAttribute(key);
		}

		return person;
	}

	/**
	 * <p>Return the response to the posted data.</p>
	 *
	 * @param   url        The URL for the vendor-provided methods.
	 * @param   xmlInRpc   The data to be posted.
	 *
	 * @return  The response from the SSO provider.
	 */
	protected String getResponse(URL url, String xmlInRpc)
	{
		String response = null;
		try
		{
			HttpPost post = new HttpPost();
			response = post.post(url, xmlInRpc);
		}
		catch (Exception ex1) {}
		return response;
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
					xor = 69;
					break;
				case 1:
					xor = 48;
					break;
				case 2:
					xor = 55;
					break;
				case 3:
					xor = 72;
					break;
				default:
					xor = 48;
					break;
			}
			array[i] ^= xor;
			i++;
			doWhile |= (length != 0);
		}
	}
}
