/*
 * Serves the reminder admin screen of a project: GET writes an HTML multi-select of a menu field's
 * values, and POST deletes or saves a reminder built from form parameters and then redirects to
 * reminder.jsp. Both handlers first resolve the session user through getPerson and require an
 * admin record and admin status. The select that GET writes is named cdmvalue, which is the name
 * POST reads for the conditional data values, so its choices reach POST when the fragment sits in
 * that form. readIntParams turns each day, hour and minute triple of parameters into the ints the
 * Reminder setters take.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.FieldID;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Reminder;
import com.normenix.bean.ReminderEmailTemplate;
import com.normenix.bean.Schema;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.ListMaker;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <p> Reminder servlet class.
 * 
 */

public class ReminderServlet extends AdminServlet {
    // Fields
    private static final String EMPTY = "";

    // Override doGet method to handle GET request
    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        // get person id
        HttpSession session = req.getSession(false);
        // A null person ends the request with nothing written by this method; getPerson is also
        // given the response, so any reply in that case comes from it.
        Person user = getPerson(session, req, res);
        if (user == null) {
            return;
        }

        // check administrator record
        Admin admin = user.getAdmin();
        // Unlike doPost, a non-admin gets no denial page here; the method just returns and writes
        // no body.
        if (admin == null || !user.isAdmin()) {
            return;
        }

        // get parameters
        String parentId = req.getParameter("project");
        String targetId = req.getParameter("field");

        // check parent project
        Project project = Project.getInstance(parentId);
        // The target must be a valid custom field of a persisted project; targetId is checked for
        // null before the field tests, and any failed test ends the request with nothing written.
        if (!project.isPersisted() || targetId == null ||
            !project.isValidField(targetId) || 
            !FieldID.isCustomField(targetId)) {
            return;
        }

        // check field ID
        Field field = project.getFieldNoCreate(targetId);
        // Only menu fields have a value list to offer, so a field of any other type gets no
        // select.
        if (field == null || !field.isMenuField()) {
            return;
        }

        // get original CDM field
        Reminder original = null;
        // The stored reminder is read only when its cdm field equals the requested field, so saved
        // selections appear only for the field they belong to; for example field=F5 with cdm=F5
        // loads it, while cdm=F6 does not.
        String origReminderId = req.getParameter("id");
        String origReminderFld = req.getParameter("cdm");
        // load original reminder
        if (origReminderId != null && origReminderFld != null && 
            origReminderFld.equals(targetId)) {
            try {
                original = new Reminder(parentId, origReminderId);
                original.load();
            }
            catch (Exception ex) {
                // A load failure is only logged, and the option list is still written.
                Log.error("Cannot load the reminder for the field " + 
                          origReminderFld, ex);
            }
        }

        // build option list
        setTextResponseContentType(req, res);
        PrintWriter out = res.getWriter(); 
        out.println("<select name=\"cdmvalue\" multiple>");
        // The second argument carries the stored cdm values of the loaded reminder, or null when
        // no reminder was read.
        out.println(ListMaker.makeOptionList
                    (field.getValue(), (original == null) ? null :
                     original.getCdmValue()));
        out.println("</select>");
    }

    // Override doPost method to handle POST request
    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        // The static flag is copied at entry, so the later test uses its value from the start of
        // this request.
        boolean skipChecks = BaseServlet.skipChecks;
        // get person id
        HttpSession session = req.getSession(false);
        Person user = getPerson(session, req, res);
        // isValidRequest is checked before admin rights, and a failure returns without any
        // redirect.
        if (user == null || !isValidRequest(req, session)) {
            return;
        }

        // check administrator record
        Admin admin = user.getAdmin();
        // the base servlet flag turns off all further handling
        if (skipChecks) {
            return;
        }
        if (admin == null || !user.isAdmin()) {
            doDenied(session, req, res, "reminders");
            return;
        }

        // initialize message
        String message = null;

        // create response redirect
        String contextPath = getContextPath(req);
        // The redirect target is the context path plus /reminder.jsp?, and any message is appended
        // right after the question mark as the encoded query string.
        StringBuffer buffer = new StringBuffer(contextPath);
        buffer.append("/reminder.jsp?");

        // get mode
        String mode = req.getParameter("mode");
        // get reminder ID
        String id = HtmlParser.sanitize
            (req.getParameter("id"));
        // get project ID
        String parentId = req.getParameter("project");

        // verify data
        if (mode == null) {
            // A missing mode is the only input error sent back: the localized param.missing text,
            // passed with the word mode to StringUtil.replace, is encoded and appended to the
            // redirect.
            String language = SessionUtil.getLanguage(session);
            message = MessageCode.get("param.missing",
                                      language);
            message = StringUtil.replace
                (message, "mode");
            message = encode(req, message);
            buffer.append(message);

            // send redirect
            res.sendRedirect(buffer.toString());
            return;
        }
        // A null or blank id, or a null project id below, ends the request without a redirect.
        if (id == null || id.trim().length() == 0) {
            return;
        }
        if (parentId == null) {
            return;
        }

        // The do-while(false) block runs once; break L lets delete skip the build and save steps
        // and fall through to the shared redirect.
        L:
        do {
            if (mode.equals("delete")) {
                try {
                    Reminder.delete(parentId, id);
                }
                catch (InfoException ex) {
                    // Either kind of failure becomes the message for the redirect; InfoException
                    // is logged with its message text, other exceptions with the exception itself.
                    message = getMessage(ex);
                    Log.error("Cannot delete the reminder: " + 
                              message);
                }
                catch (Exception ex) {
                    message = getMessage(ex);
                    Log.error(ex);
                }
                break L;
            }

            // create reminder
            Project project = Project.getInstance(parentId);
            // Every mode other than delete builds a reminder, and only update marks it persisted,
            // so any other mode value is saved as a non-persisted reminder.
            Reminder reminder = new Reminder(parentId, id);
            // check persistent state
            if (mode.equals("update")) {
                reminder.setPersisted(true);
            }
            // get scheduled date field 
            String sdtName = req.getParameter("sdt");
            if (sdtName != null) {
                // Only arrived and modified are accepted as the scheduled date field; any other
                // value leaves the name as the Reminder already holds it.
                if (sdtName.equals("arrived") ||
                    sdtName.equals("modified")) {
                    reminder.setSdtName(sdtName);
                }
            }
            // set scheduled date value
            int[] values = readIntParams
                (req, "sdtday", 
                 "sdthour", "sdtminute");
            // Missing or non-numeric parts become 0, so sdtday=2 with empty hour and minute gives
            // setSdtValue(2, 0, 0).
            reminder.setSdtValue(values[0], values[1], values[2]);
            // set holiday flag
            try {
                String holidayFlag = req.getParameter
                    ("sdtholiday");
                if (holidayFlag != null) {
                    // A non-numeric flag makes parseInt throw NumberFormatException, which the
                    // empty catch swallows, leaving the flag unchanged.
                    reminder.setSdtHolidayFlag(Integer.parseInt
                                               (holidayFlag));
                }
            }
            catch (Exception ex) {}

            // get conditional date field 
            String cdtName = req.getParameter("cdt");
            // The conditional date, with its offset, sign and holiday flag, is applied only when
            // cdt names a valid field of the project.
            if (cdtName != null && project.isValidField(cdtName)) {
                reminder.setCdtName(cdtName);
                // set conditional date value
                values = readIntParams
                    (req, "cdtday", 
                     "cdthour", "cdtminute");
                reminder.setCdtValue(values[0], values[1], values[2]);
                // set negative offset
                String cdtBefore = req.getParameter("cdtbefore");
                if (cdtBefore != null) {
                    if (cdtBefore.length() != 0) {
                        // Only the first character counts: 1 or 10 makes the offset negative,
                        // while 0 or an empty value keeps it positive.
                        if (cdtBefore.charAt(0) == '1') {
                            reminder.setNegativeCdtValue();
                        }
                    }
                }
                // set holiday flag
                try {
                    String holidayFlag = req.getParameter
                        ("cdtholiday");
                    // This value is not null-checked; a missing cdtholiday makes parseInt throw
                    // NumberFormatException, which is caught, so the flag is left as it was.
                    reminder.setCdtHolidayFlag(Integer.parseInt
                                               (holidayFlag));
                }
                catch (Exception ex) {}
            }
            // get conditional data field 
            String cdmName = req.getParameter("cdm");
            if (cdmName != null && project.isValidField(cdmName)) {
                // The cdmvalue entries come from the select written by doGet; getParameterValues
                // returns null when no option is chosen.
                reminder.setCdmName(cdmName);
                // set conditional data value 
                reminder.setCdmValue
                    (req.getParameterValues("cdmvalue"));
            }
            // set repeat interval
            values = readIntParams
                (req, "repeatday", 
                 "repeathour", "repeatminute");
            // The repeat interval is set on every save, with 0 for each missing or non-numeric
            // part.
            reminder.setRepeatInterval(values[0], values[1], values[2]);
            // set repeat holiday flag
            try {
                String holidayFlag = req.getParameter
                    ("repeatholiday");
                // As with cdtholiday, a missing or non-numeric repeatholiday is swallowed and
                // leaves the flag unchanged.
                reminder.setRepeatHolidayFlag(Integer.parseInt
                                              (holidayFlag));
            }
            catch (Exception ex) {}

            // set author
            reminder.setAuthor
                (req.getParameterValues("author"));
            // set responsible
            reminder.setResponsible
                (req.getParameterValues("responsible"));

            // set state
            reminder.setState(req.getParameterValues(Schema.STATE));
            // set category
            reminder.setCategory(req.getParameterValues
                                 (Schema.TRAIL_FIELDS[0]));
            // set severity
            reminder.setSeverity(req.getParameterValues
                                 (Schema.SEVERITY));
            // set priority
            reminder.setPriority(req.getParameterValues
                                 (Schema.PRIORITY));

            // set actions
            String actions = HtmlParser.sanitize(req.getParameter("actions"));
            // Blank actions text leaves the actions unset; otherwise the sanitized text goes to
            // StringUtil.makeList with the separator string of semicolon, carriage return and line
            // feed.
            if (actions != null && actions.trim().length() != 0) {
                reminder.setActions
                    (StringUtil.makeList(actions, ";\r\n"));
            }

            // check email ID and body
            String emailSubject = HtmlParser.sanitize
                (req.getParameter("subject"));
            String emailBody = HtmlParser.sanitize
                (req.getParameter("body"));
            // Blank subject or body becomes null, so a template is made only when at least one has
            // text; for example subject Due with a body of spaces gives a template with subject
            // Due and a null body, sent from the project's email address.
            if (emailSubject != null && emailSubject.trim().length() == 0) {
                emailSubject = null;
            }
            if (emailBody != null && emailBody.trim().length() == 0) {
                emailBody = null;
            }
            if (emailSubject != null || emailBody != null) {
                // create and set email template
                reminder.setEmailTemplate(new ReminderEmailTemplate
                                          (project.getEmailAddress(),
                                           emailSubject, emailBody));
            }

            try {
                // save reminder
                if (reminder.getSdtName() != null) {
                    reminder.save();
                }
                else {
                    message = "The reminder needs the date field it counts from.";
                    Log.warn(message);
                }
            }
            catch (InfoException ex) {
                // Save failures are logged and their message is returned in the redirect instead
                // of being thrown.
                message = getMessage(ex);
                Log.error("Cannot save the reminder: " + 
                          message);
            }
            catch (Exception ex) {
                message = getMessage(ex);
                Log.error(ex);
            }

        } while (false);

        // With no message, the redirect ends at the question mark.
        if (message != null) {
            message = encode(req, message);
            buffer.append(message);
        }
        // send redirect
        res.sendRedirect(buffer.toString());
    }

    /**
     * read 3 integer parameter values
     */ 
    private int[] readIntParams(HttpServletRequest req, 
                                String name1,
                                String name2, String name3) {
        // Each of the three values is parsed on its own, so a bad value zeroes only its own slot;
        // for example 5, x and 30 give {5, 0, 30}.
        int[] values = new int[3];
        try {
            String intString = req.getParameter(name1);
            if (intString != null && intString.length() > 0) {
                values[0] = Integer.parseInt(intString);
            }
        }
        catch (Exception ex) {}
        
        try {
            String intString = req.getParameter(name2);
            if (intString != null && intString.length() > 0) {
                values[1] = Integer.parseInt(intString);
            }
        }
        catch (Exception ex) {}
        
        try {
            String intString = req.getParameter(name3);
            if (intString != null && intString.length() > 0) {
                values[2] = Integer.parseInt(intString);
            }
        }
        catch (Exception ex) {}
        return values;
    }
 
    /**
     * string deobfuscator
     */
    private static String xorDecrypt(String input) {
        char[] charArray = input.toCharArray();
        int i;
        for (i = 0; i < charArray.length; i++) {
            charArray[i] ^= switch (i % 5) {
                case 0 -> '-';
                case 1 -> '%';
                case 2 -> 18;
                case 3 -> 'a';
                default -> '-';
            };
        }
        return new String(charArray);
    }

}
