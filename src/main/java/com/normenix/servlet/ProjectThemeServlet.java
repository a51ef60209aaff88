/*
 * Handles an administrator's form post that saves either a project's theme or its announcement,
 * then redirects back to projecttheme.jsp with a message. doPost resolves the session person,
 * requires an admin record and permission on the project named by the project parameter, and uses
 * the presence of the css parameter to choose which of the two saves runs. Submitted values pass
 * through HtmlParser.sanitize before being stored. After a successful save the cached Project for
 * that id is invalidated through ReloadableManager so later lookups reload it.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ProjectTheme;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.HtmlParser;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Project's theme.
 *
 */
public class ProjectThemeServlet extends AdminServlet {

	private static final String EMPTY = "";
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		HttpSession s = req.getSession(false);
		Person p = getPerson(s, req, res);
		if (p == null || !isValidRequest(req, s))
			return;
		Admin a = p.getAdmin();
		if (a != null) {
			String ctxPath = getContextPath(req);
			// Every redirect below starts from this buffer, and messages and the project id are
			// appended to the query string after the '?'.
			StringBuffer sb = new StringBuffer(ctxPath).append("/projecttheme.jsp?");
			// get the project id
			String pid = req.getParameter("project");
			// A missing or blank project id stops here with an error message filled in with the
			// parameter name, before any project lookup happens.
			if (pid == null || pid.trim().length() == 0) {
				String lang = SessionUtil.getLanguage(s);
				sb.append(encode(req, getMessageError(lang, StringUtil.replace(MessageCode.get("param.missing", lang), 
						"project"))));
				res.sendRedirect(sb.toString());
				return;
			}
			// trim the id
			pid = pid.trim();

			// look up the project
			Project proj = Project.getInstance(pid);

			// check the permission
			if (!isPermitted(p, proj)) {
				// no, return
				doDenied(s, req, res, "the theme");
				return;
			}
			// when this parameter is present the theme is set, otherwise the announcement
			String css = req.getParameter("css");
			// Any exception from sanitizing or saving lands in the catch block, which redirects
			// with a theme.error message and logs the failure after the redirect has been sent.
			try {
				// set theme
				if (css != null) {
					String logo = HtmlParser.sanitize(req.getParameter("logo"));
					css = HtmlParser.sanitize(req.getParameter("css"));
					ProjectTheme t = proj.getTheme();
					t.setLogo(logo);
					t.setCss(css);  
					t.save();
				} else {
					String anc = HtmlParser.sanitize(req.getParameter("announcement"));
					proj.setAnnouncement(anc);
					proj.saveAnnouncement();
				}
				// reset cached project
				ReloadableManager.invalidate("com.normenix.bean.Project", pid);
				// The theme.saved message is filled in with the project id, and project=pid is
				// appended so the page reopens on the same project.
				sb.append(encode(req, StringUtil.replace(MessageCode.get("theme.saved", 
						SessionUtil.getLanguage(s)), pid))).append("&project=");
				sb.append(pid);
				res.sendRedirect(sb.toString());
			} catch (Exception e) {
				String lang = SessionUtil.getLanguage(s);
				String msg = StringUtil.replace(MessageCode.get("theme.error", lang), pid);
				sb.append(encode(req, getMessageError(lang, msg)));
				res.sendRedirect(sb.toString());
				Log.error(msg, e);
			}
			return;
		}
		// A person without an admin record gets the denial page.
		doDenied(s, req, res, "the theme");
	}

	private static String decodeString(String str) {
		Object unscrambledString = null;
		char[] unscrambled = str.toCharArray();
		int len = unscrambled.length;
		int i = 0;
		do {
			unscrambled[i] ^= (char) ((i % 5) == 2 ?
					8
					 :
					(i % 5) == 4 ?
					23
					 :
					(i % 5) == 1 ?
					84
					 :
					(i % 5) == 3 ?
					40
					 :
					109);
			i++;
		} while (i < len);
		unscrambledString = new String(unscrambled);
		return ((String) unscrambledString);

	}
}
