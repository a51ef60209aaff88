package com.normenix.servlet;

import com.normenix.bean.Crosslink;
import com.normenix.bean.Issue;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.util.HtmlParser;
import com.normenix.util.Label;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Helpers of the servlets that write pages.
 */
public final class JspUtil {

    private JspUtil() {
    }

    /** Keeps the browser and the proxies from caching the response. */
    public static void setCacheControl(HttpServletRequest request, HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        // Zero is the epoch, a date in the past, so the response is already expired.
        response.setDateHeader("Expires", 0);
    }

    public static String getCookieValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                // The first cookie of that name wins. The answer is null when there is none or the
                // request has no cookies.
                if (cookies[i].getName().equals(name))
                    return cookies[i].getValue();
            }
        }
        return null;
    }

    /**
     * Whether the user must fill in the field of the issue: the field is
     * mandatory, always or by the value of another field, and the user's
     * groups may change it.
     */
    public static boolean isFieldMandatory(String field, Project project, Person user, Issue issue) {
        // A read-only field is never mandatory for the user. With no user this check is skipped.
        if (user != null && project.isFieldReadOnly(field, user.getRoles(project)))
            return false;
        return project.isFieldMandatory(field) || project.getFieldEdit().isFieldMandatory(field, issue);
    }

    /** Whether the field is mandatory for some value of another field. */
    public static boolean isFieldEverMandatory(String field, Project project) {
        return project.getFieldEdit().isFieldEverMandatory(field);
    }

    /** The options of an object field's list: one per linked object. */
    public static String getObjectFieldContent(Label label, Set roles, String objectId, Map links) {
        StringBuffer buf = new StringBuffer();
        if (links != null) {
            // The options follow the map's iteration order. A null or empty map gives an empty
            // string.
            for (Iterator it = links.entrySet().iterator(); it.hasNext();) {
                Map.Entry link = (Map.Entry) it.next();
                Issue object = (Issue) link.getValue();
                // An entry whose value is null or has id 0 is shown by its key.
                String display = object != null && object.getId() != 0
                        ? object.getDisplay(roles, Crosslink.COLS) : String.valueOf(link.getKey());
                buf.append("<option value=\"").append(link.getKey()).append("\">")
                        .append(HtmlParser.escapeTag(display)).append("</option>\n");
            }
        }
        return buf.toString();
    }
}
