package com.normenix.servlet;

import com.normenix.bean.IssueList;
import com.normenix.util.Env;
import com.normenix.util.URLEncoder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <p>The servlet for sorting issues listed on an issues page.</p>
 *
 */
public class SortingServlet extends BaseServlet
{
	/**
	 * The parameter name for the sort key.
	 */
	private final static String sortKeyName = "sort";

	/**
	 * The path appended to the context path for the redirect.
	 */
	private final static String pathPrefix = "/";

	/**
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	public void doGet(HttpServletRequest req,	HttpServletResponse res)
		throws ServletException, IOException
	{
		// get the session
		final HttpSession session = req.getSession(false);

		// if session is valid
		if (session != null)
		{
			final String contextPath = getContextPath(req);
			StringBuffer url = new StringBuffer(contextPath);

			final String path = pathPrefix;
			url.append(path).append(URLEncoder.encode(req.getParameter(
				"page"), Env.getCharset()));
			final String sortKey = req.getParameter(
				SortingServlet.sortKeyName);
			final String issueListKey = req.getParameter(
				"project");
			final String query = req.getParameter(
				"query");

			// get the issue list from the session
			IssueList list = SessionUtil.getIssueList(
				session, issueListKey);
			if (list != null)
			{
				// sort the issues
				list.sort(sortKey);
			}
			url.append('?').append("project").
				append('=').append(URLEncoder.encode(issueListKey, Env.getCharset()));

			// if query exists
			if (query != null)
			{
				url.append('&').append("query").
					append('=').append(URLEncoder.encode(query, Env.getCharset()));
			}

			// resend page
			url.append("&sorted=true");
			res.sendRedirect(url.toString());
			return;
		}

		// display the login page again
		reLogin(req, res, "Sorting asked without a session");
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	public void doPost(HttpServletRequest req,	HttpServletResponse res)
		throws ServletException, IOException
	{
		// do "get"
		doGet(req, res);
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
					xor = 94;
					break;
				case 1:
					xor = 25;
					break;
				case 2:
					xor = 78;
					break;
				case 3:
					xor = 37;
					break;
				default:
					xor = 2;
					break;
			}
			array[i] ^= xor;
			i++;
			doWhile |= (length != 0);
		}
	}
}
