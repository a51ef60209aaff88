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

public class UserServlet extends AdminServlet {
    private static final String EMPTY_TEXT_A = "";
    private static final String EMPTY_TEXT_B = "";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        String paramAction = request.getParameter(decodeString(""));
        String method = paramAction != null && paramAction.equalsIgnoreCase(decodeString("")) ? decodeString("") : null;
        Person personSelected = getPerson(session, request, response, method);
        if (personSelected == null) {
            return;
        }
        String language = SessionUtil.getLanguage(session);
        Admin admin = personSelected.getAdmin();
        if (admin == null || !personSelected.isAdmin()) {
            doDenied(session, request, response, decodeString(""));
            return;
        }
        if (paramAction == null) {
            postError(session, request, response, getPageUri(request, decodeString("")), decodeString(""));
            return;
        }
        if (paramAction.trim().length() == 0) {
            response.sendRedirect(getPageUri(request, decodeString("")).append(encode(request, StringUtil.replace(MessageCode.get(decodeString(""), language), decodeString("")))).toString());
            return;
        }
        if (paramAction.equalsIgnoreCase(decodeString(""))) {
            Label label = Label.getInstance(language);
            setTextResponseContentType(request, response);
            PrintWriter out = response.getWriter();
            if (!Project.Edition.userstatus()) {
                out.println(decodeString(""));
                return;
            }
            out.println(decodeString(""));
            
            out.print(decodeString(""));
            out.print(label.get(decodeString("")));
            out.print(decodeString(""));
            out.print(label.get(decodeString("")));
            out.print(decodeString(""));
            out.print(label.get(decodeString("")));
            out.print(decodeString(""));
            Iterator iterator = SessionUtil.getActiveUsers().iterator();
            while (iterator.hasNext()) {
                String[] activeUser = (String[]) iterator.next();
                out.print(decodeString(""));
                out.print(HtmlParser.escapeTag(activeUser[0]));
                out.print(decodeString(""));
                out.print(activeUser[1]);
                out.print(decodeString(""));
                out.print(activeUser[2]);
                out.println(decodeString(""));
            }
            out.println(decodeString(""));
            return;
        }
        if (paramAction.equals(decodeString(""))) {
            try {
                Persons.invalidate();
                ReloadableManager.invalidate(decodeString(""));
                StringBuffer sb = getPageUri(request, decodeString(""));
                int len = sb.length();
                sb.delete(len - 5, len);
                response.sendRedirect(sb.toString());
                return;
            } catch (Exception e) {
                Log.error(e);
                response.sendRedirect(getPageUri(request, decodeString("")).append(encode(request, getMessageError(session, e))).toString());
                return;
            }
        }
        if (isNotPostMethod(request) || !isValidRequest(request, session)) {
            methodNotAllowed(request, response);
            return;
        }
        String sanitize = request.getParameter(decodeString(""));
        if (sanitize != null) {
            sanitize = HtmlParser.sanitize(sanitize.trim());
        }
        if (sanitize == null || sanitize.length() == 0) {
            response.sendRedirect(getPageUri(request, decodeString("")).append(encode(request, MessageCode.get(decodeString(""), language))).toString());
            return;
        }
        String encodedName = URIParameterEncoder.encode(sanitize, request.getCharacterEncoding());
        if (paramAction.equals(decodeString(""))) {
            response.sendRedirect(getPageUri(request, decodeString("")).append(encodedName).toString());
            return;
        }
        if (paramAction.equals(decodeString(""))) {
            response.sendRedirect(getPageUri(request, decodeString("")).append(encode(request, StringUtil.replace(MessageCode.get(decodeString(""), language), sanitize))).toString());
            return;
        }
        if (paramAction.equals(decodeString(""))) {
            Persons persons = Persons.getInstance();
            Person personWithDeactivated = persons.getPersonWithDeactivated(sanitize);
            String message;
            if (personWithDeactivated == null) {
                message = StringUtil.replace(MessageCode.get(decodeString(""), language), sanitize);
            } else if (personWithDeactivated.getId() == 0) {
                message = StringUtil.replace(MessageCode.get(decodeString(""), language), sanitize);
            } else {
                try {
                    personWithDeactivated.delete();
                    ((SystemAdmin) admin).removeAccess(sanitize);
                    message = StringUtil.replace(MessageCode.get(decodeString(""), language), sanitize);
                    persons.remove(sanitize);
                    ReloadableManager.invalidate(decodeString(""));
                } catch (InfoException e) {
                    message = new StringBuffer().append(StringUtil.replace(MessageCode.get(decodeString(""), language), sanitize)).append(e.getMessage()).toString();
                } catch (Exception e) {
                    message = getMessageError(language, new StringBuffer().append(StringUtil.replace(MessageCode.get(decodeString(""), language), sanitize)).append(getMessage(e)).toString());
                    Log.error(e);
                }
            }
            response.sendRedirect(getPageUri(request, decodeString("")).append(encode(request, message)).toString());
            return;
        }
        if (paramAction.equals(decodeString("")) || paramAction.equals(decodeString(""))) {
            Person user = ((SystemAdmin) admin).getPerson(sanitize);
            if (user == null || user.getId() == 0) {
                return;
            }
            if (paramAction.equals(decodeString(""))) {
                user.setActive(true);
            } else {
                user.setActive(false);
            }
            try {
                user.updateStatus();
                Persons.getInstance().add(user);
                ReloadableManager.invalidate(decodeString(""));
                response.sendRedirect(getPageUri(request, decodeString("")).append(encodedName).toString());
                return;
            } catch (Exception e) {
                Log.error(e);
                response.sendRedirect(getPageUri(request, decodeString("")).append(encode(request, getMessageError(session, e))).toString());
                return;
            }
        }
        if (paramAction.equals(decodeString(""))) {
            try {
                ((SystemAdmin) admin).unlockUser(sanitize);
                response.sendRedirect(getPageUri(request, decodeString("")).append(encodedName).toString());
                return;
            } catch (Exception e) {
                Log.error(e);
                response.sendRedirect(getPageUri(request, decodeString("")).append(encode(request, getMessageError(session, e))).toString());
                return;
            }
        }
        if (paramAction.equals(decodeString(""))) {
            Group group = Group.getInstance();
            Person editUser = ((SystemAdmin) admin).getPerson(sanitize);
            boolean isEmailDefaultPermit = DefaultEmailTrigger.isEnabled();
            boolean isEmailDefaultTrigger = isEmailDefaultPermit && editUser.getId() != 0 && editUser.getGroup() != null && group.isGuest(editUser.getGroup());
            PersonServlet.ChangePasswordResult pwdChanged = setPassword(editUser, request, false);
            boolean isPersonChanged = setPerson(editUser, request);
            if (pwdChanged.failed()) {
                response.sendRedirect(getPageUri(request, decodeString("")).append(encodedName).append(decodeString("")).append(encode(request, new StringBuffer().append(decodeString("")).append(pwdChanged.getError()).toString())).toString());
                return;
            }
            if (pwdChanged.notChanged() && !isPersonChanged) {
                response.sendRedirect(getPageUri(request, decodeString("")).append(encodedName).toString());
                return;
            }
            // a former guest who is no longer in the guest group loses the default e-mail triggers
            boolean emailDefaultTrigger = isEmailDefaultTrigger && !group.isGuest(editUser.getGroup());
            try {
                editUser.save();
                Persons.getInstance().add(editUser);
                ReloadableManager.invalidate(decodeString(""));
                if (emailDefaultTrigger) {
                    Person person = new Person();
                    person.setId(editUser.getId());
                    try {
                        person.loadProjectList();
                        new DefaultEmailTrigger(person).delete();
                    } catch (InfoException e) {
                    }
                }
                response.sendRedirect(getPageUri(request, decodeString("")).append(encode(request, StringUtil.replace(MessageCode.get(decodeString(""), language), sanitize))).toString());
                return;
            } catch (Exception e) {
                if (editUser.getId() == 0) {
                    Persons.getInstance().remove(sanitize);
                }
                response.sendRedirect(getPageUri(request, decodeString("")).append(encode(request, (new StringBuffer().append(StringUtil.replace(MessageCode.get(decodeString(""), language), sanitize)).append(" ").append(getMessage(e))).toString())).toString());
                if (e instanceof InfoException) {
                    Log.info(new StringBuffer().append(decodeString("")).append(e.toString()).toString());
                    return;
                }
                Log.error(e);
                return;
            }
        }
    }

	// XORs each character with a rotating five-value key
	private static String decodeString(String s) {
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
