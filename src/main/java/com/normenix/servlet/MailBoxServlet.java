/*
 * Handles administrator POST requests that manage mailbox daemons. The request can reload every
 * daemon, delete, start or stop one by id, or register a new mailbox for a project from form
 * fields. Each path ends in a redirect to the mailbox page, and any failure appends an encoded
 * error message to that page's query. Only an early return, such as a missing host or username,
 * skips the redirect.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.MailBoxDaemon;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MailBoxServlet extends AdminServlet {

    private static final String EMPTY = "";

    public void doPost(HttpServletRequest _request, HttpServletResponse _response) throws ServletException, IOException {
        HttpSession _session = _request.getSession(false);
        Person _person = getPerson(_session, _request, _response);

        if (_person == null) {
            return;
        }
        if (!isValidRequest(_request, _session)) {
            return;
        }

        Admin _admin = _person.getAdmin();
        // Both an attached Admin and the admin flag are required; failing either sends the denial
        // for the "mailboxes" context.
        if (_admin == null || !_person.isAdmin()) {
            doDenied(_session, _request, _response, "mailboxes");
            return;
        }

        // The URI ends in "?", so error branches append the encoded message directly as query
        // text. The buffer is mutated in place, so each path appends at most once before
        // redirecting.
        StringBuffer url = getPageUri(_request, "/mailbox.jsp?");
        String action = _request.getParameter("action");

        // A reload takes precedence over every other parameter, including id.
        if (action != null && action.equals("reload")) {
            try {
                MailBoxDaemon.reload();
                _response.sendRedirect(url.toString());
            } catch (Exception e) {
                _response.sendRedirect(url.append(encode(_request, getMessageError(_session, e))).toString());
                Log.error("Cannot reload the mailboxes", e);
            }
            return;
        }

        String id = _request.getParameter("id");
        // Any action other than delete, start or stop, or an id with no daemon, still falls
        // through to the invalidation and a plain redirect.
        if (action != null && id != null) {
            try {
                if (action.equals("delete")) {
                    MailBoxDaemon.delete(id);
                } else {
                    MailBoxDaemon daemon = MailBoxDaemon.getInstance(id);
                    if (daemon != null) {
                        if (action.equals("start")) {
                            daemon.start();
                        } else if (action.equals("stop")) {
                            daemon.stop();
                        }
                    }
                }
                // Runs after every id action that did not throw, including ones that changed
                // nothing.
                ReloadableManager.invalidate("com.normenix.bean.MailBoxDaemonCluster");
            } catch (Exception e) {
                Log.error(e);
                _response.sendRedirect(url.append(encode(_request, getMessageError(_session, e))).toString());
                return;
            }
            _response.sendRedirect(url.toString());
            return;
        }

        String projectId = _request.getParameter("project");
        Project _project = projectId != null ? Project.getInstance(projectId) : null;
        // A missing project parameter and an unknown id give the same message, with projectId
        // substituted even when it is null.
        if (_project == null) {
            String lang = SessionUtil.getLanguage(_session);
            String msg = StringUtil.replace(MessageCode.get("project.unknown", lang), projectId);
            _response.sendRedirect(url.append(encode(_request, getMessageError(lang, msg))).toString());
            return;
        }
        // A project that exists but is not persisted is rejected with the same unknown-project
        // message.
        if (!_project.isPersisted()) {
            String lang = SessionUtil.getLanguage(_session);
            String msg = StringUtil.replace(MessageCode.get("project.unknown", lang), projectId);
            _response.sendRedirect(url.append(encode(_request, getMessageError(lang, msg))).toString());
            return;
        }

        String assignable = _request.getParameter("assignable");
        // An assignable value that the project's assignable field does not contain is dropped to
        // null rather than rejecting the request.
        if (assignable != null) {
            assignable = assignable.trim();
            Field assignableField = _project.getAssignableField();
            if (assignableField == null || !assignableField.contains(assignable)) {
                assignable = null;
            }
        }
        String host = HtmlParser.sanitize(_request.getParameter("host"));
        String username = HtmlParser.sanitize(_request.getParameter("username"));
        // Returns with no redirect when either sanitized value is null.
        if (host == null || username == null) {
            return;
        }
        String password = _request.getParameter("password");
        // A blank password becomes null, while a non-blank one is passed untrimmed.
        if (password != null && password.trim().length() == 0) {
            password = null;
        }

        String properties = HtmlParser.sanitize(_request.getParameter("properties"));
        if (properties != null && properties.trim().length() == 0) {
            properties = null;
        }

        // Falls back to 0 when the parameter is missing or not an integer, so "abc" gives 0 and
        // "15" gives 15.
        int refreshTime = 0;
        try {
            refreshTime = Integer.parseInt(_request.getParameter("refresh"));
        } catch (Exception e) {
        }

        try {
            // Receives the raw projectId string, not the Project looked up above.
            MailBoxDaemon.add(host, username, projectId, assignable, refreshTime, password, properties);
            ReloadableManager.invalidate("com.normenix.bean.MailBoxDaemonCluster");
        } catch (Exception e) {
            Log.error(e);
            _response.sendRedirect(url.append(encode(_request, getMessageError(_session, e))).toString());
            return;
        }

        _response.sendRedirect(url.toString());
    }

    // XORs each character with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        do {
            int key;
            // The switch picks the key from the character's position, so index 7 gives 7 % 5 = 2
            // and uses the third value.
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 79;
                    break;
            }
            // Each character is replaced in place within the copied array before the next position
            // is read.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }

}
