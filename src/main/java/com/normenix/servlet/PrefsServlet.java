/*
 * Handles a person's preferences form and saves whatever changed. GET is passed to doPost, which
 * fetches the person, checks the request method and validity, and builds a redirect back to
 * prefs.jsp. Admins are checked at once and can change only their signature. Other users also have
 * their default project checked against their project list and their browse mode updated. A
 * password change and setPerson come next. Nothing is saved when no change is recorded; otherwise
 * the person is saved, and for non-admins the shared Persons instance is updated and its reload
 * entry invalidated.
 */
package com.normenix.servlet;

import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PrefsServlet extends PersonServlet
{
    private final static String blankValue = "";
    private final static String emptyValue = "";
    private final static String noValue = "";

    /**
     * XORs each character with one of five fixed keys chosen by its index modulo 5, so index 7
     * gives 7 % 5 = 2 and key 73. Because XOR undoes itself, running the output through again
     * returns the input.
     */
    static private String decodeString(String string) {
        char[] chars = string.toCharArray();
        int len = chars.length;
        for(int i = 0; i < len; i = i + 1) {
		    char c = chars[i];
		    int key;
		    switch(i % 5) {
            case 0 : key = 20; break;
            case 1 : key = 28; break;
            case 2 : key = 73; break;
            case 3 : key = 60; break;
            default: key = 81; break;
			}
            c ^= key;
            chars[i] = c;
        }
        String decoded = new String(chars);
        return(decoded);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // GET gets the same handling as POST; the method itself is tested later through
        // isNotPostMethod.
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession(false);

        Person person = getPerson(session, request, response);

        // A null person ends the request here, and this method writes no response of its own.
        if(person == null) { return; }

        StringBuffer redirect;

        boolean dirty             = false;
        boolean modeChanged       = false;

        // --- filter 405 errors

        boolean filter405 = isNotPostMethod(request);

        // Both flags are computed up front, but each branch below decides when they are acted on.
        boolean otherError = !isValidRequest(request, session);

        redirect = new StringBuffer(getContextPath(request));

        boolean adminUser = false;

        // Admins are rejected before any parameter is read. Non-admins only meet the same check
        // further down, and only once a change is pending.
        if(person.isAdmin()) {
            if(filter405) {
                methodNotAllowed(request, response);
                return;
            }
            if(otherError) {
                methodNotAllowed(request, response);
                return;
            }
            redirect.append("/prefs.jsp");
            adminUser = true;

            String s = request.getParameter("signature");

            // A whitespace-only signature becomes null, so blanking the field clears the stored
            // signature. An absent parameter also compares as null here.
            if(s != null && s.trim().length() == 0) { s = null; }

            String signature = s;
            if (!StringUtil.equals(signature, person.getSignature())) {
                person.setSignature(s);
                dirty = true;
            }
        }
        else {
            redirect.append("/prefs.jsp");

            // check vaildality of project id.
            String projectID = request.getParameter("default_project");
            // A null default_project skips the check. An id that is not in the person's project
            // list, after trimming, is substituted into the localized message, and the redirect
            // ends the request before anything is saved.
            if(projectID != null && !person.getProjectList().contains(projectID.trim())) {
                String message = MessageCode.get("project.unavailable",
                                                 SessionUtil.getLanguage(session));
                message = StringUtil.replace(message, projectID);
                redirect.append("?")
                .append(encode(request, message));
                response.sendRedirect(redirect.toString());
                return;
            }

            String mode = request.getParameter("mode");
            // modeChanged is kept apart from dirty, but either one leads to the same save path
            // below.
            if(!StringUtil.equals(mode, person.getBrowseMode())) {
                person.setBrowseMode(mode);
                modeChanged = true;
            }

            // Unlike the admin branch, an absent signature parameter leaves the stored signature
            // untouched here.
            if(request.getParameter("signature") != null) {
                String s = request.getParameter("signature");

                if(s != null && s.trim().length() == 0) { s = null; }

                if (!StringUtil.equals(s, person.getSignature())) {
                    person.setSignature(s);
                    dirty = true;
                }
            }
        }
        // ---

	ChangePasswordResult result = setPassword
                                      (person, request, true);

        // A failed password change redirects with the result's own error prefixed by "Error: ".
        // With no error text, the localized wrong-old-password message is used instead, and
        // nothing is saved.
        if(result.failed()) {
            String error = result.getError();
            if (error != null) {
                error = "Error: " + error;
            } else {
                error = MessageCode.get("password.old.wrong",
                                                SessionUtil.getLanguage(session));
            }
            redirect.append("?").append(encode(request, error));
            response.sendRedirect(redirect.toString());
            return;
        }
        else {
            // The non-short-circuit | makes setPerson run even when dirty is already true; ||
            // would skip it.
            dirty = dirty | setPerson(person, request);
        }

        // A pending change from a non-POST or invalid request is refused here. Admins already
        // passed this check, so in practice it stops only non-admins.
        if(result.changed() || dirty || modeChanged) {
            if(filter405) {
                methodNotAllowed(request, response);
                return;
            }
            if(otherError) {
                methodNotAllowed(request, response);
                return;
            }
        }
        // When nothing changed, redirect back without saving.
        if(!modeChanged && result.notChanged() && !dirty) {
            response.sendRedirect(redirect.toString());
            return;
        }
        try {
            person.save();
            if (!adminUser)
            {
                // After a non-admin save, the shared Persons list is updated and its reload entry
                // invalidated so later reads see the new values.
                Persons persons = Persons.getInstance();
                persons.update(person);
                ReloadableManager.invalidate("com.normenix.bean.Persons");
            }
            response.sendRedirect(redirect.toString());
        }
        catch(Exception ex)
        {
            // Any exception from save or update is logged with the localized failure text, then
            // wrapped by getMessageError and shown through the redirect.
            String message = null;
            String language = SessionUtil.getLanguage(session);
            message = MessageCode.get("prefs.save.failed", language);
            Log.error(message, ex);
            message = getMessageError(language, message);
            redirect.append("?").append(encode(request, message));
            response.sendRedirect(redirect.toString());
        }
    }
}
