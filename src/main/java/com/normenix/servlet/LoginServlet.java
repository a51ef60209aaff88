/*
 * Handles login, logout and project switching for the web application, and GET requests go through
 * doPost too. An "action" parameter selects logout or switch. Without it, the servlet logs in
 * either a single sign-on person already held in the session or a posted username and password. A
 * successful login goes through loginSession, which reuses or replaces the session and stores the
 * person, time zone and language. A cookie is then set and the browser is redirected to admin.jsp
 * or a checked local return URL. Failures redirect to login.jsp with an encoded message.
 */
package com.normenix.servlet;

import com.normenix.bean.DefaultEmailTrigger;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.security.ldap.Ldap;
import com.normenix.util.DateTime;
import com.normenix.util.DynamicField;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginServlet extends BaseServlet {

	private static final String ENC = "UTF-8";
	protected static final String enc_grncookie = "grncookie";
	protected static final String enc_password = "password";
	private static final String enc_p = "p";
	private static final String enc_u = "u";

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String contextPath = getContextPath(request);
		Person person = null;
		// Holds the current encoding so setCharacterEncoding runs only when the query string names
		// a different one. For example, "?ISO-8859-1" on a UTF-8 request switches encoding, and
		// this happens before the first getParameter call, since parameters read earlier would
		// keep the old encoding.
		String rpy_oldqrystr = request.getCharacterEncoding();
		String rpy_qrystr = request.getQueryString();
		// Uma querystring sem '=' informa a codificação de caracteres do pedido.
		if (rpy_qrystr != null && rpy_qrystr.indexOf('=') == -1 && !rpy_qrystr.equalsIgnoreCase(rpy_oldqrystr)) {
			try {
				request.setCharacterEncoding(rpy_qrystr);
			} catch (Exception e) {
				// mantém a codificação atual
			}
		}
		String action = request.getParameter("action");
		if (action != null) {
			action = action.trim();
			// getSession(false) means logout and switch never create a session.
			HttpSession session = request.getSession(false);
			if (action.equalsIgnoreCase("logout")) {
				if (session != null) {
					session.invalidate();
					// The cookie is removed only when a session existed, but logoff runs in both
					// cases.
					removeCookie(response, "grncookie", contextPath);
				}
				logoff(request, response);
				return;
			}
			if (action.equalsIgnoreCase("switch")) {
				person = getPerson(session, request, response);
				if (person != null) {
					String formId = request.getParameter("form");
					try {
						setProject(session, person, request);
						// After switching, the requestor form is reopened only when its project
						// matches the person's new project. With no form id or a different
						// project, the browser goes to list.jsp instead.
						if (formId == null || !person.getProjectId().equals(getRequestorProject(session, formId))) {
							response.sendRedirect(getPageUri(request, "/list.jsp").toString());
							return;
						}
						returnToRequestor(session, contextPath, response, formId, null);
					} catch (Exception e) {
						response.sendRedirect(getPageUri(request, "/list.jsp?").append(encode(session, getMessageError(session, e))).toString());
					}
				}
			}
			// Any other action, or a switch with no person, ends here without writing a response.
			return;
		}
		String password = request.getParameter("password");
		String username = request.getParameter("username");
		boolean person_authenticated = false;
		// The URI already ends with "?", so each encoded message is appended directly as the query
		// string.
		StringBuffer login_uri = new StringBuffer(contextPath).append("/login.jsp").append("?");
		HttpSession session = request.getSession(false);
		// A request without a password but with a session is treated as a possible single sign-on.
		if (password == null && session != null)
			person = SingleSignOn.getPersonAuthenticated(session);
		if (person != null && person.isAuthenticated()) {
			username = person.getUsername();
			person_authenticated = true;
		}
		else {
			// Credentials that are not single sign-on must arrive by POST.
			if (isNotPostMethod(request)) {
				methodNotAllowed(request, response);
				return;
			}
			if (username == null) {
				postError(session, request, response, login_uri, "login");
				return;
			}
			if (password == null) {
				postError(session, request, response, login_uri, "login");
				return;
			}
			username = username.trim();
			password = password.trim();
			if (username.length() == 0) {
				response.sendRedirect(login_uri.append(encode(session, MessageCode.get("user.name.empty", request.getParameter("language")))).toString());
				return;
			}
			if (password.length() == 0) {
				response.sendRedirect(login_uri.append(encode(session, MessageCode.get("password.empty", request.getParameter("language")))).toString());
				return;
			}
			// An unknown username is rejected before any password check. The admin group name
			// (ignoring case) is exempt, and so is every name when Ldap.returnCompleteUser() is
			// true.
			if (!username.equalsIgnoreCase(Group.ADMIN) && !Ldap.returnCompleteUser() && !Persons.getInstance().contains(username, true)) {
				String language = request.getParameter("language");
				response.sendRedirect(login_uri.append(encode(session, getMessageError(language, StringUtil.replace(MessageCode.get("person.unknown", language), username)))).toString());
				return;
			}
		}
		String remoteUser = getRemoteUser(request);
		String logstr = remoteUser;
		if (person_authenticated) logstr += " (single sign-on)";
		try {
			// A fresh Person is used unless the session supplied an authenticated one. On the
			// single sign-on path, login is called with a null password.
			if (session == null || person == null || !person.isAuthenticated()) person = new Person();
			person.login(username, password);
			boolean isAdmin;
			// Both branches set up the session and the cookie the same way. The only difference is
			// the "(authenticated)" suffix added to the log text.
			if (!person_authenticated) {
				if (person.isAuthenticated()) logstr += " (authenticated)";
				session = loginSession(session, request, person);
				setCookie(request, response, "grncookie", SessionUtil.addCookie(session), contextPath);
				isAdmin = person.isAdmin();
			} else {
				session = loginSession(session, request, person);
				setCookie(request, response, "grncookie", SessionUtil.addCookie(session), contextPath);
				isAdmin = person.isAdmin();
			}
			if (isAdmin) {
				// If logging failed to start, admins see a warning on admin.jsp.
				String init_error = Log.getInitError();
				StringBuffer admin_uri = new StringBuffer(contextPath).append("/admin.jsp");
				if (init_error != null) {
					String message = new StringBuffer().append("Log not started: ").append(init_error).toString();
					admin_uri.append("?").append(encode(session, getMessageWarn(session, message)));
				}
				response.sendRedirect(admin_uri.toString());
			} else {
				String return_uri = request.getParameter("url");
				// URLs absolutas ou relativas ao protocolo não são aceitas como destino de retorno.
				if (return_uri != null && !isLocalUri(return_uri)) return_uri = null;
				String projectId = request.getParameter("project");
				// A missing or empty target, or one containing "login", falls back to list.jsp, so
				// a login never redirects back to the login page.
				if (return_uri == null || return_uri.length() == 0 || return_uri.indexOf("login") != -1)
					return_uri = getPageUri(request, "/list.jsp").toString();
				else {
					String requestContextPath = request.getContextPath();
					// Rewrites the container's context path into the configured one.
					if (!contextPath.equals(requestContextPath)) return_uri = StringUtil.replace(return_uri, requestContextPath, contextPath);
					// O projeto também pode vir como parâmetro na URL de retorno.
					int idx = return_uri.indexOf("project=");
					if (idx != -1) {
						// For "/a/form.jsp?project=P7&x=1", idx moves to the '=', idx2 to the '&',
						// and projectId becomes "P7". Without a '&', the value runs to the end.
						idx = return_uri.indexOf('=', idx);
						int idx2 = return_uri.indexOf('&', idx);
						if (idx2 == -1) idx2 = return_uri.length();
						projectId = return_uri.substring(idx + 1, idx2);
					}
				}
				// The project is switched only when it differs from the current one. A failure
				// redirects to list.jsp with the error and stops.
				if (projectId != null && projectId.length() > 0 && !projectId.equals(person.getProjectId())) {
					try {
						setProject(session, person, projectId);
					} catch (Exception e) {
						response.sendRedirect(getPageUri(request, "/list.jsp?").append(encode(session, getMessageError(session, e))).toString());
						return;
					}
				}
				response.sendRedirect(return_uri);
			}
			// The first replace fills in the username, and the second fills "{1}" with the remote
			// user plus any suffixes.
			Log.info(StringUtil.replace(StringUtil.replace(MessageCode.get("login.done"), username), "{1}", logstr));
		} catch (InfoException e) {
			Log.info(new StringBuffer(e.getMessage()).append(", from ").append(logstr).toString());
			String error = getMessageError(session, e);
			// The redirect may already have been sent before the exception, so a second redirect
			// is skipped.
			if (response.isCommitted()) return;
			response.sendRedirect(login_uri.append(encode(session, error)).toString());
		} catch (Exception e) {
			String error = getMessageError(session, e);
			Log.error(logstr, e);
			if (response.isCommitted()) return;
			request.setAttribute("message", error);
			request.getRequestDispatcher("/message.jsp").forward(request, response);
		}
	}

	/**
	 * The existing session is kept only when it holds no person, or a person with the same id.
	 * Otherwise the previous user's project queries are cleared and the session is invalidated, so
	 * getSession(true) returns a new one.
	 */
	protected HttpSession loginSession(HttpSession session, HttpServletRequest request, Person person) {
		Person user = null;
		if (session != null) {
			user = SessionUtil.getPerson(session);
			// Caso o usuário seja diferente daquele da sessão
			// atual, limpa as consultas de projeto guardadas na sessão.
			if (user != null && user.getId() != person.getId()) {
				clearProjectQueries(session, user);
				user = null;
			}
		}
		if (session != null && user == null)
			session.invalidate();
		session = request.getSession(true);
		SessionUtil.setPerson(session, person);
		// The timezone parameter is parsed with StringUtil.toInt. A NumberFormatException, or a
		// missing value, falls back to new DateTime().
		String offset = request.getParameter("timezone");
		DateTime datetime = null;
		if (offset != null) {
			try {
				datetime = new DateTime(StringUtil.toInt(offset));
			} catch (NumberFormatException e) {
				datetime = null;
			}
		}
		if (datetime == null) datetime = new DateTime();
		SessionUtil.setDateTime(session, datetime);
		SessionUtil.setLanguage(session, request.getParameter("language"));
		triggerDefaultEmail(person);
		return session;
	}

	private void clearProjectQueries(HttpSession session, Person user) {
		// Skipped for admins. For any other user, each value in the project list removes the
		// session query stored under that key.
		if (session != null && !user.isAdmin()) {
			DynamicField projects = user.getProjectList();
			if (projects != null && !projects.isEmpty()) {
				for (String s: (Set<String>) projects.getValueList()) {
					SessionUtil.removeQuery(session, s);
				}
			}
		}
	}

	// Dispara email com os dados do novo usuário convidado.
	private void triggerDefaultEmail(Person person) {
		// Fires only when triggers are enabled, the person's group is a guest group, and the
		// person is not an alias.
		if (DefaultEmailTrigger.isEnabled() && Group.getInstance().isGuest(person.getGroup()) && !person.isAlias())
			new DefaultEmailTrigger(person).save();
	}

	static boolean isLocalUri(String uri) {
		StringBuilder sb = new StringBuilder(uri.length());
		for (int i = 0; i < uri.length(); i++) {
			char c = uri.charAt(i);
			if (c > ' ' && c != 127) sb.append(c);
		}
		String s = sb.toString();
		return s.indexOf(':') == -1 && s.indexOf('\\') == -1 && !s.startsWith("//");
	}

	protected void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value, String path) {
		// An empty path becomes "/". The cookie is marked secure only on HTTPS requests.
		if (path == null || path.length() == 0) path = "/";
		Cookie cookie = new Cookie(name, value);
		cookie.setPath(path);
		if (request.isSecure()) cookie.setSecure(true);
		response.addCookie(cookie);
	}

	protected void removeCookie(HttpServletResponse response, String name, String path) {
		// Max age 0 deletes the cookie in the browser. The path is normalized the same way as in
		// setCookie so that both calls target the same cookie.
		if (path == null || path.length() == 0) path = "/";
		Cookie cookie = new Cookie(name, "");
		cookie.setPath(path);
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}

	// Decodifica as strings do programa (XOR com uma chave de cinco posições).
	private static String decode(String s) {
		// Each character is XORed with a key that repeats every five positions. Applying decode
		// twice returns the input.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 46;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 73;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 88;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
