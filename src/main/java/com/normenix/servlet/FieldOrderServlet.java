/*
 * Saves the display order of fields for one project, as posted from an admin form, and then
 * redirects. A request must pass session, validity, skip-checks, admin and project-permission
 * gates in that order before anything is written. The project id comes from the "project"
 * parameter and the ordering from the repeated "order" values. A successful update that reports a
 * change invalidates the reloadable Project entry for that id so later reads see the new order.
 * Success redirects back to the field order page for the same project, and any exception redirects
 * to the admin page and is logged.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.FieldOrder;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FieldOrderServlet extends AdminServlet {

    private final static String empty = "";

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {

        boolean check = BaseServlet.skipChecks;

        HttpSession session = req.getSession(false);

        Person person = getPerson(session, req, resp);
        // Returns silently on no person or an invalid request.
        if (person == null || !isValidRequest(req, session)) {
            return;
        }

        Admin admin = person.getAdmin();
        // With skipChecks set, the handler stops here and saves nothing.
        if (check) {
            return;
        }
        if (admin == null) {
            doDenied(session, req, resp, encrypted[0]);
            return;
        }
        String ids = req.getParameter(encrypted[1]);
        if (ids != null) {
            // Trimming makes a whitespace-only id count as missing, so "  " takes the
            // param.missing redirect.
            ids = ids.trim();
        }
        if (ids == null || ids.length() == 0) {
            String language = SessionUtil.getLanguage(session);
            String msg = MessageCode.get(encrypted[3], language);
            // The param.missing message is combined with the parameter name "project" through
            // StringUtil.replace before being shown.
            msg = StringUtil.replace(msg, encrypted[2]);
            String location = getPageUri(req, encrypted[4]).
                    append(encode(req, getMessageError(language, msg))).toString();
            resp.sendRedirect(location);
            return;
        }
        String pid = ids;
        Project project = Project.getInstance(pid);
        // The person must be permitted on the looked-up project, not merely be an admin.
        if (!isPermitted(person, project)) {
            doDenied(session, req, resp, encrypted[5]);
            return;
        }

        FieldOrder rec = new FieldOrder(project);
        // Passes every posted "order" value, in request order, as the new field sequence.
        rec.setOrder(req.getParameterValues(encrypted[6]));
        try {
            // The cache entry is dropped only when update returns true.
            if (project.getFieldOrder().update(rec))
                ReloadableManager.invalidate(encrypted[7], pid);

            String msg = MessageCode.get(encrypted[9], SessionUtil.getLanguage(session));
            msg = StringUtil.replace(msg, pid);
            // The redirect carries both the encoded success message and "&project=" plus the id,
            // so the field order page reopens on the same project.
            String location = getPageUri(req, encrypted[8]).
                    append(encode(req, msg)).
                    append(encrypted[10]).
                    append(pid).
                    toString();
            resp.sendRedirect(location);
        } catch (Exception ex) {
            String language = SessionUtil.getLanguage(session);
            String msg = MessageCode.get(encrypted[11], language);
            msg = StringUtil.replace(msg, pid);
            // The error redirect is sent before logging, and the log line keeps the full exception
            // alongside the localized message.
            String location = getPageUri(req, encrypted[12]).
                    append(encode(req, getMessageError(language, msg))).toString();
            resp.sendRedirect(location);
            Log.error(msg, ex);
        }
    }

    /**
     * Entries are looked up by position, so the duplicated "project", "the field order" and
     * "/admin.jsp?" values each serve separate call sites.
     */
    static private String[] encrypted = {
            "the field order",
            "project",
            "project",
            "param.missing",
            "/admin.jsp?",
            "the field order",
            "order",
            "com.normenix.bean.Project",
            "/fieldorder.jsp?",
            "fieldorder.saved",
            "&project=",
            "fieldorder.error",
            "/admin.jsp?"
    };

    // XORs each character with a repeating five-value key.
    private static String decodeString(String arg) {
        char[] input = arg.toCharArray();
        int i = 0;
        int rand;
        do {
            int j = input[i];
            // For input "abcdef", index 5 wraps back to key entry 0 (113).
            switch (i % 5) {
                case 0:
                    rand = 113;
                    break;
                case 1:
                    rand = 27;
                    break;
                case 2:
                    rand = 97;
                    break;
                case 3:
                    rand = 46;
                    break;
                default:
                    rand = 81;
            }
            j ^= rand;
            input[i] = (char) j;
            i++;
        } while (i < input.length);
        return new String(input);
    }
}
