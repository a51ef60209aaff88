/*
 * Handles an administrator's user-management requests by dispatching on the action parameter, and
 * mostly answers with a redirect back to the users page carrying an encoded message or the user's
 * name. Each request first resolves the session's person and requires both an Admin object and the
 * admin flag. Listing active users and reloading the person list run for any HTTP method. Every
 * later action needs a valid POST and a non-empty sanitized username. After a person is changed,
 * the shared Persons cache is updated and then invalidated through ReloadableManager.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.DefaultEmailTrigger;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.bean.SystemAdmin;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.URIParameterEncoder;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Relies on AdminServlet for session lookup, page URIs, message encoding and request checks.
 */
public class UserServlet extends AdminServlet {
    private static final String EMPTY_TEXT_A = "";
    private static final String EMPTY_TEXT_B = "";

    /**
     * GET shares the POST dispatch, but the state-changing actions below still reject any request
     * that is not a valid POST.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        String paramAction = request.getParameter("action");
        // Only the "active" listing passes a prefix to getPerson; every other action passes null.
        String textPrefix = paramAction != null && paramAction.equalsIgnoreCase("active") ? "error" : null;
        // A null person ends the request here, with no further output from this method.
        Person currentUser = getPerson(session, request, response, textPrefix);
        if (currentUser == null) {
            return;
        }
        String language = SessionUtil.getLanguage(session);
        Admin admin = currentUser.getAdmin();
        // Both checks must pass: a user with an Admin object but without the admin flag is still
        // denied.
        if (admin == null || !currentUser.isAdmin()) {
            doDenied(session, request, response, "users");
            return;
        }
        if (paramAction == null) {
            postError(session, request, response, getPageUri(request, "/users.jsp?"), "user");
            return;
        }
        // A blank action, after trimming, redirects with the "param.missing" message filled in
        // with the word "action".
        if (paramAction.trim().length() == 0) {
            response.sendRedirect(getPageUri(request, "/users.jsp?").append(encode(request, StringUtil.replace(MessageCode.get("param.missing", language), "action"))).toString());
            return;
        }
        // This is the only case-insensitive comparison; every later action must match exactly with
        // equals.
        if (paramAction.equalsIgnoreCase("active")) {
            Label label = Label.getInstance(language);
            setTextResponseContentType(request, response);
            PrintWriter out = response.getWriter();
            // In editions without user status, the response is a plain text line instead of the
            // table.
            if (!Project.Edition.userstatus()) {
                out.println("Not available in this edition.");
                return;
            }
            out.println("<table>");
            
            out.print("<tr><th>");
            out.print(label.get("name"));
            out.print("</th><th>");
            out.print(label.get("login.time"));
            out.print("</th><th>");
            out.print(label.get("access.time"));
            out.print("</th></tr>");
            // Each entry is a String array of name, login time and access time; only the name is
            // HTML-escaped before output.
            Iterator iterator = SessionUtil.getActiveUsers().iterator();
            while (iterator.hasNext()) {
                String[] activeUser = (String[]) iterator.next();
                out.print("<tr><td>");
                out.print(HtmlParser.escapeTag(activeUser[0]));
                out.print("</td><td>");
                out.print(activeUser[1]);
                out.print("</td><td>");
                out.print(activeUser[2]);
                out.println("</td></tr>");
            }
            out.println("</table>");
            return;
        }
        if (paramAction.equals("reload")) {
            try {
                // The local Persons data is invalidated first, then the reload manager is told
                // about the same class.
                Persons.invalidate();
                ReloadableManager.invalidate("com.normenix.bean.Persons");
                StringBuffer sb = getPageUri(request, "/users.jsp?user=");
                int len = sb.length();
                // Removes the last five characters of the built URI; if it ends with the passed
                // path, that drops "user=" and leaves the bare "/users.jsp?" page.
                sb.delete(len - 5, len);
                response.sendRedirect(sb.toString());
                return;
            } catch (Exception e) {
                Log.error(e);
                response.sendRedirect(getPageUri(request, "/users.jsp?").append(encode(request, getMessageError(session, e))).toString());
                return;
            }
        }
        // Every action from here on changes state or names a user, so non-POST or invalid requests
        // are refused before any parameter is read.
        if (isNotPostMethod(request) || !isValidRequest(request, session)) {
            methodNotAllowed(request, response);
            return;
        }
        String username = request.getParameter("username");
        if (username != null) {
            // The name is trimmed and sanitized before use, so a value that sanitizes to nothing
            // is caught by the emptiness check below.
            username = HtmlParser.sanitize(username.trim());
        }
        if (username == null || username.length() == 0) {
            response.sendRedirect(getPageUri(request, "/users.jsp?").append(encode(request, MessageCode.get("user.name.empty", language))).toString());
            return;
        }
        // The URI-encoded form is used wherever the name goes into a "user=" query parameter; the
        // plain name is used in messages.
        String encodedName = URIParameterEncoder.encode(username, request.getCharacterEncoding());
        if (paramAction.equals("edit")) {
            response.sendRedirect(getPageUri(request, "/users.jsp?user=").append(encodedName).toString());
            return;
        }
        // Confirm changes nothing; it only returns the confirmation message for the named user.
        if (paramAction.equals("confirm")) {
            response.sendRedirect(getPageUri(request, "/users.jsp?").append(encode(request, StringUtil.replace(MessageCode.get("user.delete.confirm", language), username))).toString());
            return;
        }
        if (paramAction.equals("delete")) {
            Persons persons = Persons.getInstance();
            // The lookup includes deactivated accounts, so those can be deleted as well.
            Person personWithDeactivated = persons.getPersonWithDeactivated(username);
            String message;
            // A missing person and one with id 0 both get the same "person.unknown" message, and
            // no delete is attempted.
            if (personWithDeactivated == null) {
                message = StringUtil.replace(MessageCode.get("person.unknown", language), username);
            } else if (personWithDeactivated.getId() == 0) {
                message = StringUtil.replace(MessageCode.get("person.unknown", language), username);
            } else {
                try {
                    // Access is removed and the cache entry dropped only after the delete
                    // succeeds; a throw here skips them all.
                    personWithDeactivated.delete();
                    ((SystemAdmin) admin).removeAccess(username);
                    message = StringUtil.replace(MessageCode.get("user.deleted", language), username);
                    persons.remove(username);
                    ReloadableManager.invalidate("com.normenix.bean.Persons");
                } catch (InfoException e) {
                    // An InfoException's own message is appended as is; other exceptions are
                    // wrapped by getMessageError and logged.
                    message = new StringBuffer().append(StringUtil.replace(MessageCode.get("user.delete.failed", language), username)).append(e.getMessage()).toString();
                } catch (Exception e) {
                    message = getMessageError(language, new StringBuffer().append(StringUtil.replace(MessageCode.get("user.delete.failed", language), username)).append(getMessage(e)).toString());
                    Log.error(e);
                }
            }
            response.sendRedirect(getPageUri(request, "/users.jsp?").append(encode(request, message)).toString());
            return;
        }
        if (paramAction.equals("activate") || paramAction.equals("deactivate")) {
            // A missing user or one with id 0 ends the request without a redirect.
            Person user = ((SystemAdmin) admin).getPerson(username);
            if (user == null || user.getId() == 0) {
                return;
            }
            if (paramAction.equals("activate")) {
                user.setActive(true);
            } else {
                user.setActive(false);
            }
            try {
                // The new status is stored first; the cache copy is replaced and invalidated only
                // after that succeeds.
                user.updateStatus();
                Persons.getInstance().add(user);
                ReloadableManager.invalidate("com.normenix.bean.Persons");
                response.sendRedirect(getPageUri(request, "/users.jsp?user=").append(encodedName).toString());
                return;
            } catch (Exception e) {
                Log.error(e);
                response.sendRedirect(getPageUri(request, "/users.jsp?").append(encode(request, getMessageError(session, e))).toString());
                return;
            }
        }
        if (paramAction.equals("unlock")) {
            try {
                ((SystemAdmin) admin).unlockUser(username);
                response.sendRedirect(getPageUri(request, "/users.jsp?user=").append(encodedName).toString());
                return;
            } catch (Exception e) {
                Log.error(e);
                response.sendRedirect(getPageUri(request, "/users.jsp?").append(encode(request, getMessageError(session, e))).toString());
                return;
            }
        }
        if (paramAction.equals("save")) {
            Group group = Group.getInstance();
            Person editUser = ((SystemAdmin) admin).getPerson(username);
            boolean isEmailDefaultPermit = DefaultEmailTrigger.isEnabled();
            // Computed before setPerson applies the form, so it records whether the stored user
            // was in the guest group before this edit.
            boolean isEmailDefaultTrigger = isEmailDefaultPermit && editUser.getId() != 0 && editUser.getGroup() != null && group.isGuest(editUser.getGroup());
            // Both the password and the other fields are applied to editUser before the password
            // result is checked, but nothing is saved when it failed.
            PersonServlet.ChangePasswordResult pwdChanged = setPassword(editUser, request, false);
            boolean isPersonChanged = setPerson(editUser, request);
            if (pwdChanged.failed()) {
                response.sendRedirect(getPageUri(request, "/users.jsp?user=").append(encodedName).append("&").append(encode(request, new StringBuffer().append("Error: ").append(pwdChanged.getError()).toString())).toString());
                return;
            }
            // When neither the password nor any field changed, the edit page is shown again
            // without saving.
            if (pwdChanged.notChanged() && !isPersonChanged) {
                response.sendRedirect(getPageUri(request, "/users.jsp?user=").append(encodedName).toString());
                return;
            }
            // a former guest who is no longer in the guest group loses the default e-mail triggers
            boolean emailDefaultTrigger = isEmailDefaultTrigger && !group.isGuest(editUser.getGroup());
            try {
                editUser.save();
                Persons.getInstance().add(editUser);
                ReloadableManager.invalidate("com.normenix.bean.Persons");
                if (emailDefaultTrigger) {
                    // A fresh Person with only the id set loads its project list, so the default
                    // triggers are deleted for that id; an InfoException here is ignored and the
                    // save still reports success.
                    Person person = new Person();
                    person.setId(editUser.getId());
                    try {
                        person.loadProjectList();
                        new DefaultEmailTrigger(person).delete();
                    } catch (InfoException e) {
                    }
                }
                response.sendRedirect(getPageUri(request, "/users.jsp?").append(encode(request, StringUtil.replace(MessageCode.get("user.saved", language), username))).toString());
                return;
            } catch (Exception e) {
                // A user whose id is still 0 after a failed save is dropped from the Persons cache
                // by name.
                if (editUser.getId() == 0) {
                    Persons.getInstance().remove(username);
                }
                response.sendRedirect(getPageUri(request, "/users.jsp?").append(encode(request, (new StringBuffer().append(StringUtil.replace(MessageCode.get("user.save.failed", language), username)).append(" ").append(getMessage(e))).toString())).toString());
                // The redirect is sent before logging; InfoException is logged at info level, any
                // other exception as an error.
                if (e instanceof InfoException) {
                    Log.info(new StringBuffer().append("Cannot save the user: ").append(e.toString()).toString());
                    return;
                }
                Log.error(e);
                return;
            }
        }
    }

	// XORs each character with a rotating five-value key
	private static String decodeString(String s) {
		// The loop body runs before the bound test, so s must hold at least one character. Index i
		// picks the key by i % 5; for example i = 7 gives 7 % 5 = 2 and key 66. Because XOR with
		// the same key undoes itself, running the method twice returns the input.
		char[] c = s.toCharArray();
		int i = 0;
		int len = c.length;
		do {
			char hash;
			switch (i % 5) {
			case 0:
				hash = 2;
				break;
			case 1:
				hash = 111;
				break;
			case 2:
				hash = 66;
				break;
			case 3:
				hash = 87;
				break;
			default:
				hash = 91;
			}
			c[i] = (char) (c[i] ^ hash);
			i++;
		} while (i < len);
		return new String(c);
	}
}
