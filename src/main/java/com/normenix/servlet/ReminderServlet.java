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
        Person user = getPerson(session, req, res);
        if (user == null) {
            return;
        }

        // check administrator record
        Admin admin = user.getAdmin();
        if (admin == null || !user.isAdmin()) {
            return;
        }

        // get parameters
        String parentId = req.getParameter(xorDecrypt(""));
        String targetId = req.getParameter(xorDecrypt(""));

        // check parent project
        Project project = Project.getInstance(parentId);
        if (!project.isPersisted() || targetId == null ||
            !project.isValidField(targetId) || 
            !FieldID.isCustomField(targetId)) {
            return;
        }

        // check field ID
        Field field = project.getFieldNoCreate(targetId);
        if (field == null || !field.isMenuField()) {
            return;
        }

        // get original CDM field
        Reminder original = null;
        String origReminderId = req.getParameter(xorDecrypt(""));
        String origReminderFld = req.getParameter(xorDecrypt(""));
        // load original reminder
        if (origReminderId != null && origReminderFld != null && 
            origReminderFld.equals(targetId)) {
            try {
                original = new Reminder(parentId, origReminderId);
                original.load();
            }
            catch (Exception ex) {
                Log.error(xorDecrypt("") + 
                          origReminderFld, ex);
            }
        }

        // build option list
        setTextResponseContentType(req, res);
        PrintWriter out = res.getWriter(); 
        out.println(xorDecrypt(""));
        out.println(ListMaker.makeOptionList
                    (field.getValue(), (original == null) ? null :
                     original.getCdmValue()));
        out.println(xorDecrypt(""));
    }

    // Override doPost method to handle POST request
    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        boolean skipChecks = BaseServlet.skipChecks;
        // get person id
        HttpSession session = req.getSession(false);
        Person user = getPerson(session, req, res);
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
            doDenied(session, req, res, xorDecrypt(""));
            return;
        }

        // initialize message
        String message = null;

        // create response redirect
        String contextPath = getContextPath(req);
        StringBuffer buffer = new StringBuffer(contextPath);
        buffer.append(xorDecrypt(""));

        // get mode
        String mode = req.getParameter(xorDecrypt(""));
        // get reminder ID
        String id = HtmlParser.sanitize
            (req.getParameter(xorDecrypt("")));
        // get project ID
        String parentId = req.getParameter(xorDecrypt(""));

        // verify data
        if (mode == null) {
            String language = SessionUtil.getLanguage(session);
            message = MessageCode.get(xorDecrypt(""),
                                      language);
            message = StringUtil.replace
                (message, xorDecrypt(""));
            message = encode(req, message);
            buffer.append(message);

            // send redirect
            res.sendRedirect(buffer.toString());
            return;
        }
        if (id == null || id.trim().length() == 0) {
            return;
        }
        if (parentId == null) {
            return;
        }

        L:
        do {
            if (mode.equals(xorDecrypt(""))) {
                try {
                    Reminder.delete(parentId, id);
                }
                catch (InfoException ex) {
                    message = getMessage(ex);
                    Log.error(xorDecrypt("") + 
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
            Reminder reminder = new Reminder(parentId, id);
            // check persistent state
            if (mode.equals(xorDecrypt(""))) {
                reminder.setPersisted(true);
            }
            // get scheduled date field 
            String sdtName = req.getParameter(xorDecrypt(""));
            if (sdtName != null) {
                if (sdtName.equals(xorDecrypt("")) ||
                    sdtName.equals(xorDecrypt(""))) {
                    reminder.setSdtName(sdtName);
                }
            }
            // set scheduled date value
            int[] values = readIntParams
                (req, xorDecrypt(""), 
                 xorDecrypt(""), xorDecrypt(""));
            reminder.setSdtValue(values[0], values[1], values[2]);
            // set holiday flag
            try {
                String holidayFlag = req.getParameter
                    (xorDecrypt(""));
                if (holidayFlag != null) {
                    reminder.setSdtHolidayFlag(Integer.parseInt
                                               (holidayFlag));
                }
            }
            catch (Exception ex) {}

            // get conditional date field 
            mode = req.getParameter(xorDecrypt(""));
            if (mode != null && project.isValidField(mode)) {
                reminder.setCdtName(mode);
                // set conditional date value
                values = readIntParams
                    (req, xorDecrypt(""), 
                     xorDecrypt(""), xorDecrypt(""));
                reminder.setCdtValue(values[0], values[1], values[2]);
                // set negative offset
                sdtName = req.getParameter(xorDecrypt(""));
                if (sdtName != null) {
                    if (sdtName.length() != 0) {
                        if (sdtName.charAt(0) == '1') {
                            reminder.setNegativeCdtValue();
                        }
                    }
                }
                // set holiday flag
                try {
                    String holidayFlag = req.getParameter
                        (xorDecrypt(""));
                    reminder.setCdtHolidayFlag(Integer.parseInt
                                               (holidayFlag));
                }
                catch (Exception ex) {}
            }
            // get conditional data field 
            mode = req.getParameter(xorDecrypt(""));
            if (mode != null && project.isValidField(mode)) {
                reminder.setCdmName(mode);
                // set conditional data value 
                reminder.setCdmValue
                    (req.getParameterValues(xorDecrypt("")));
            }
            // set repeat interval
            values = readIntParams
                (req, xorDecrypt(""), 
                 xorDecrypt(""), xorDecrypt(""));
            reminder.setRepeatInterval(values[0], values[1], values[2]);
            // set repeat holiday flag
            try {
                String holidayFlag = req.getParameter
                    (xorDecrypt(""));
                reminder.setRepeatHolidayFlag(Integer.parseInt
                                              (holidayFlag));
            }
            catch (Exception ex) {}

            // set author
            reminder.setAuthor
                (req.getParameterValues(xorDecrypt("")));
            // set responsible
            reminder.setResponsible
                (req.getParameterValues(xorDecrypt("")));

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
            mode = HtmlParser.sanitize(req.getParameter(xorDecrypt("")));
            if (mode != null && mode.trim().length() != 0) {
                reminder.setActions
                    (StringUtil.makeList(mode, xorDecrypt("")));
            }

            // check email ID and body
            String emailId = HtmlParser.sanitize
                (req.getParameter(xorDecrypt("")));
            String emailBody = HtmlParser.sanitize
                (req.getParameter(xorDecrypt("")));
            if (emailId != null && emailId.trim().length() == 0) {
                emailId = null;
            }
            if (emailBody != null && emailBody.trim().length() == 0) {
                emailBody = null;
            }
            if (emailId != null || emailBody != null) {
                // create and set email template
                reminder.setEmailTemplate(new ReminderEmailTemplate
                                          (project.getEmailAddress(),
                                           emailId, emailBody));
            }

            try {
                // save reminder
                if (reminder.getSdtName() != null) {
                    reminder.save();
                }
                else {
                    message = xorDecrypt("");
                    Log.warn(message);
                }
            }
            catch (InfoException ex) {
                message = getMessage(ex);
                Log.error(xorDecrypt("") + 
                          message);
            }
            catch (Exception ex) {
                message = getMessage(ex);
                Log.error(ex);
            }

        } while (false);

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
