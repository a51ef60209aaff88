/*
 * Handles the admin form that replaces the whole list of groups. After the person, request and
 * admin checks, it sanitizes the submitted names, reloads the Group instance with them and saves
 * it. Groups that were dropped lose their access through the admin. Every outcome except a denial
 * or a missing parameter redirects to the groups page with a message, and a failure puts the
 * earlier group map back.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.ReloadableManager;
import com.normenix.bean.SystemAdmin;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class GroupServlet extends AdminServlet {

	private static final String EMPTY = "";

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {

		// Passing false never creates a session, so session may be null from here on.
		HttpSession session = request.getSession(false);

		Person person = getPerson(session, request, response);

		if (person == null || !isValidRequest(request, session))
			return;

		String lang = SessionUtil.getLanguage(session);

		Admin admin = person.getAdmin();

		// Both an Admin object and the admin flag are required; if either is missing, the denied
		// response for the groups page is sent.
		if (admin == null || !person.isAdmin()) {
			doDenied(session, request, response, "groups");

			return;
		}

		String[] groupList = request.getParameterValues("group");

		// A request with no group parameter at all reports an error on the group field rather than
		// clearing the list.
		if (groupList == null) {
			postError(session, request, response,
					getPageUri(request, "/groups.jsp?"), "group");

			return;
		}

		// Names are sanitized in place, so Group only ever receives the sanitized forms.
		for (int index = 0; index < groupList.length; index++) {
			groupList[index] = HtmlParser.sanitize(groupList[index]);
		}

		Group groupInstance = Group.getInstance();

		// This snapshot is taken before the reload, so it can be restored if saving fails and
		// compared with the new groups afterwards.
		Map previousGroupMap = groupInstance.getAllGroups();

		groupInstance.reload(groupList);

		try {
			groupInstance.save();

			Set groupKeySet = previousGroupMap.keySet();

			// Removing the new keys leaves the groups that were dropped: old {a, b, c} and new {a,
			// c, d} leave {b}. Because keySet is a view, this also removes the shared keys from
			// previousGroupMap itself.
			groupKeySet.removeAll(groupInstance.getAllGroups().keySet());

			if (!groupKeySet.isEmpty()) {
				((SystemAdmin) admin).removeAccessOfGroups(groupKeySet);
			}

			ReloadableManager.invalidate("com.normenix.bean.Group");

			response.sendRedirect(getPageUri(
					request,"/groups.jsp?")
					.append(encode(request, MessageCode.get("group.saved", lang)))
					.toString());
		} catch (InfoException e) {
			// An InfoException supplies its own message for the page. Any other exception gets a
			// generic save-failed message and is logged.
			groupInstance.setGroups(previousGroupMap);

			response.sendRedirect(getPageUri(
					request,"/groups.jsp?")
					.append(encode(request, getMessageError(lang, e)))
					.toString());
		} catch (Exception e) {
			groupInstance.setGroups(previousGroupMap);

			response.sendRedirect(getPageUri(
					request,"/groups.jsp?")
					.append(encode(request, MessageCode.get("group.save.failed", lang)))
					.toString());

			Log.error(e);
		}
	}

	
	// XORs each character with a key that repeats every five positions
	private static String decodeString(String input) {
		final int MULTIPLIER = 5;

		char[] chars = input.toCharArray();
		int length = chars.length;
		int mask0 = 0x44;
		int mask1 = 0x0A;
		int mask2 = 0x18;
		int mask3 = 0x6D;
		int mask4 = 0x5D;

		int index = 0;
		do {
		    int mask;
		    switch (index % MULTIPLIER) {
		        case 0: mask = mask1; break;
		        case 1: mask = mask2; break;
		        case 2: mask = mask3; break;
		        case 3: mask = mask4; break;
		        default: mask = mask0; break;
		    }
		    chars[index] = (char) (chars[index] ^ mask);
		    index++;
		} while (index < length);

		return new String(chars);
	}
}
