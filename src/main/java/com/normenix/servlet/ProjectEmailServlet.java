/*
 * Saves a project's e-mail settings from an admin form. A request passes only with a valid session
 * and request, an Admin object, a non-blank project id and permission on that project. Sanitized
 * form fields are then read, and the priority field and its urgent value are reduced to a
 * consistent pair. The address, the template with usage 0 and the acknowledgement template with
 * usage 1 are each written only when they differ, and any write marks the project for reload.
 * Every outcome redirects to projectemail.jsp with a localized message; failures are also logged.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ProjectEmailTemplate;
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

public class ProjectEmailServlet extends AdminServlet {

    private final static String param_projectID  = "project";

    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {

        HttpSession session = request.getSession(false);
        Person person = getPerson(session, request, response);
        // A null person or a failed isValidRequest returns without this method writing a response.
        if (person == null || !isValidRequest(request, session)) { return; }

        Admin admin = person.getAdmin();
        // Only a person with an Admin object proceeds; everyone else reaches doDenied at the end.
        if(admin != null) {
            String contextPath = getContextPath(request);
            // The trailing "?" makes each later append the start of the query string.
            StringBuffer redirect =
            new StringBuffer(contextPath).append("/projectemail.jsp?");

            String projectID = request.getParameter("project");
            // A missing or blank project id redirects with the localized param.missing error, with
            // "project" substituted in.
            if (projectID == null ||  projectID.trim().length() == 0) {
                String lang = SessionUtil.getLanguage(session);
                String feed = MessageCode.get("param.missing", lang);
                redirect.append(encode(request, getMessageError(lang, StringUtil.replace(feed, "project"))));
                response.sendRedirect(redirect.toString());
                return;
            } else {
                projectID = projectID.trim();
            }
            Project project = Project.getInstance(projectID);

            // Permission is checked before any form field is read, so a denied user changes
            // nothing.
            if (!isPermitted(person, project)) {
                doDenied(session, request, response, "the project e-mail");
                return;
            }

            String emailAddress =
            HtmlParser.sanitize(request.getParameter("email"));
            // A blank address becomes null, which the save step below treats as clearing the
            // stored address.
            if (emailAddress != null) {
                if (emailAddress.trim().length() == 0) { emailAddress = null; }
            }

            String emailBody
                = HtmlParser.sanitize(request.getParameter("body"));
            String emailSubject
                = HtmlParser.sanitize(request.getParameter("subject"));
            String emailAttach
                = HtmlParser.sanitize(request.getParameter("attachment"));

            String ackBody
                = HtmlParser.sanitize(request.getParameter("ack_body"));
            String ackSubject = HtmlParser.sanitize(request.getParameter("ack_subject"));
            String ackAttach = HtmlParser.sanitize(request.getParameter("ack_attachment"));

            String priority = HtmlParser.sanitize(request.getParameter("priority"));
            // Only an exactly empty priority becomes null here. Unlike the other fields it is not
            // trimmed, so whitespace passes through.
            if (priority != null) {
                if (priority.length() == 0) { priority = null; }
            }
            project.setPriorityField(priority);
            // An urgent value is kept only when a priority field is set, the value is not blank,
            // and the menu field named by the priority contains it. For example, urgent "high" is
            // dropped if that menu lacks "high".
            if (project.getPriorityField() != null) {
                String urgent = HtmlParser.sanitize(request.getParameter("urgent"));
                if (urgent != null) {
                    if (urgent.trim().length() == 0) { urgent = null; }
                }
                if (urgent != null) {
                    Field field = project.getMenuField(priority);
                    if (field == null || !field.contains(urgent)) {
                    	urgent = null;
                    }
                }
                project.setPriorityUrgent(urgent);
            } else {
                project.setPriorityUrgent(null);
            }
            // Priority field and urgent value are stored as a pair: with no urgent value, the
            // priority field is cleared as well.
            if (project.getPriorityUrgent() == null) {
                project.setPriorityField(null);
            }

            try {
                boolean dirty = false;

                String defaultAddr = project.getEmailAddress();

                // A null address clears a stored one, and a new address replaces a different one.
                // Each write is saved at once and sets dirty.
                if(emailAddress == null) {
                    if (defaultAddr != null) {
                        project.setEmailAddress(emailAddress);
                        project.saveEmailAddress();
                        dirty = true;
                    }
                } else if (!emailAddress.equals(defaultAddr)) {
                    project.setEmailAddress(emailAddress);
                    project.saveEmailAddress();
                    dirty = true;
                }
                ProjectEmailTemplate emailTemplate = null;
                // A template is built only when both subject and body are non-blank; otherwise
                // null is passed to updateEmailTemplate. Any attachment value that is non-null
                // after sanitizing sets the flag.
                if (emailBody != null && emailBody.trim().length() != 0 &&
                    emailSubject != null && emailSubject.trim().length() != 0) {
                    emailTemplate = new ProjectEmailTemplate(project, emailSubject, emailBody);
                    emailTemplate.setAttachmentFlag(emailAttach != null);
                    emailTemplate.setUsage(0);
                }
                // updateEmailTemplate's boolean result decides whether this counts as a change.
                if (project.updateEmailTemplate(emailTemplate)) { dirty = true; }

                ProjectEmailTemplate ackTemplate = null;
                // Built by the same rule as the template above, with usage 1 to tell the two
                // apart.
                if (ackBody != null && ackBody.trim().length() != 0 &&
                    ackSubject != null && ackSubject.trim().length() != 0) {
                    ackTemplate = new ProjectEmailTemplate(project, ackSubject, ackBody);
                    ackTemplate.setAttachmentFlag(ackAttach != null);
                    ackTemplate.setUsage(1);
                }
                if (project.updateAckTemplate(ackTemplate)) { dirty = true; }

                // The project's reload entry is invalidated only when one of the writes above
                // reported a change.
                if (dirty) {
                    ReloadableManager.invalidate("com.normenix.bean.Project", projectID);
                }

                String message = MessageCode.get("projectemail.saved",
                                                 SessionUtil.getLanguage(session));
                message = StringUtil.replace(message, projectID);
                // The project id is appended after the message so the page reopens on the same
                // project.
                redirect.append(encode(request, message)).append("&project=")
                        .append(projectID);

                response.sendRedirect(redirect.toString());
            } catch(Exception ex) {
                // On any exception the localized error, with the project id substituted in, is
                // wrapped by getMessageError. The user is redirected first and the failure is
                // logged afterwards.
                String language = SessionUtil.getLanguage(session);
                String message = MessageCode.get("projectemail.error", language);
                message = StringUtil.replace(message, projectID);
                redirect.append(encode(request, getMessageError(language, message)));
                response.sendRedirect(redirect.toString());
                Log.error(message, ex);
            }
        } else {
            doDenied(session, request, response, "the project e-mail");
        }
    }

    /**
     * Same position-keyed XOR scheme as above with keys 27, 31, 58, 87 and 102, so index 4 uses
     * 102 and index 5 wraps back to 27.
     */
    static private String decodeString(String string) {
        char[] chars = string.toCharArray();
        int len = chars.length;
        for(int i = 0; i < len; i = i + 1) {
		    char c = chars[i];
		    int key;
		    switch(i % 5) {
            case 0 : key = 27; break;
            case 1 : key = 31; break;
            case 2 : key = 58; break;
            case 3 : key = 87; break;
            default: key = 102; break;
			}
            c ^= key;
            chars[i] = c;
        }
        String decoded = new String(chars);
        return(decoded);
    }
}
