/*
 * Saves a project's workflow from a submitted admin form. doPost checks the session user, request
 * validity and admin rights, then resolves the project from the project parameter and checks
 * permission for it. It builds a new Workflow from per-state parameters named after each state's
 * jsName form and per-group parameters named after each group's jsName form. It then asks the
 * project's current workflow to update itself from that object. Apart from the first early return,
 * every path ends in doDenied or a redirect, to workflow.jsp on success and to admin.jsp
 * otherwise.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.bean.Schema;
import com.normenix.bean.Workflow;
import com.normenix.util.HtmlParser;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WorkflowServlet extends AdminServlet {

    private static final String EMPTY = "";

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        Person admin = getPerson(session, request, response);
        // Nothing is written to the response here when either check fails; the method just
        // returns.
        if (admin == null || !isValidRequest(request, session)) {
            return;
        }
        if (admin.getAdmin() == null) {
            doDenied(session, request, response, "the workflow");
            return;
        }
        String lang = SessionUtil.getLanguage(session);
        String projectCode = request.getParameter("project");
        // A missing or blank project code is reported through admin.jsp as an error, with the
        // parameter name filled into the param.missing text.
        if (projectCode == null || projectCode.trim().length() == 0) {
            response.sendRedirect(getPageUri(request, "/admin.jsp?").append(encode(request, getMessageError(lang, StringUtil.replace(MessageCode.get("param.missing", lang), "project")))).toString());
            return;
        }

        // The trimmed code is used for the project lookup and again in the messages, the cache
        // invalidation and the success redirect below.
        projectCode = projectCode.trim();
        Project project = Project.getInstance(projectCode);
        if (!isPermitted(admin, project)) {
            doDenied(session, request, response, "the workflow");
            return;
        }
        Workflow workflow = new Workflow(project);
        String[] states = project.getField(Schema.STATE).getValue();
        // Without any states there is nothing to configure; this message goes to admin.jsp without
        // the getMessageError wrapping used for the other failures.
        if (states == null || states.length == 0) {
            String text = StringUtil.replace(MessageCode.get("workflow.nostates", lang), projectCode);
            response.sendRedirect(getPageUri(request, "/admin.jsp?").append(encode(request, text)).toString());
            return;
        }
        // A state's next_, assign_ and role_ fields are matched by its jsName form; next_ and
        // role_ values are stored even when the parameter is absent and the array is null.
        for (int i = 0; i < states.length; i++) {
            String state = states[i];
            String jsState = HtmlParser.jsName(state);
            workflow.put(state, 1, request.getParameterValues("next_" + jsState));
            String value = request.getParameter("assign_" + jsState);
            // An assign_ value beginning with a dash is not stored, so that choice leaves no entry
            // under 2 for the state.
            if (value != null && !value.startsWith("-")) {
                workflow.put(state, 2, value);
            }
            workflow.put(state, 4, request.getParameterValues("role_" + jsState));
        }
        String[] groupCodes = Group.getInstance().codes();
        for (int i = 0; i < groupCodes.length; i++) {
            String groupCode = groupCodes[i];
            String rawGroupCode = HtmlParser.jsName(groupCode);
            String[] values = request.getParameterValues("group_" + rawGroupCode);
            // Unlike the per-state values, a group is recorded only when its parameter was
            // submitted.
            if (values != null) {
                workflow.put(groupCode, 3, values);
            }
        }
        // Both flags follow checkbox semantics: the parameter's mere presence sets them true,
        // whatever its value.
        workflow.setCloseAllowedOnlyByResponsible(request.getParameter("close_responsible") != null);
        workflow.setCloseAllowedOnlyByOriginalAuthor(request.getParameter("close_originator") != null);
        try {
            // The cached Project is invalidated only when update returns true; the success
            // redirect follows either way.
            if (project.getWorkflow().update(workflow)) {
                ReloadableManager.invalidate("com.normenix.bean.Project", projectCode);
            }
            String text = StringUtil.replace(MessageCode.get("workflow.saved", lang), projectCode);
            response.sendRedirect(getPageUri(request, "/workflow.jsp?").append(encode(request, text)).append("&project=" + projectCode).toString());
        } catch (Exception pex) {
            String text = StringUtil.replace(MessageCode.get("workflow.error", lang), projectCode);
            response.sendRedirect(getPageUri(request, "/admin.jsp?").append(encode(request, getMessageError(lang, text))).toString());
            Log.error(text, pex);
        }
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
