/*
 * Saves per-field group permissions for one project from an administrator's form POST. Once the
 * session user, the request check and the admin role pass, each of the project's controlled fields
 * takes its denied groups from the request parameter named after the field. Its read-only groups
 * come from the same name plus "_readonly". The project then recomputes its denied fields, the
 * field base is saved and the cached project entry is invalidated. The result is reported by a
 * redirect to the permission page carrying a localized message.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.FieldBase;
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

public class PermissionServlet extends AdminServlet {
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    HttpSession session = request.getSession(false);
    Person user = getPerson(session, request, response);
    // When the user is null or the request check fails, this method sends no response of its own.
    if (user != null && isValidRequest(request, session)) {
      Admin admin = user.getAdmin();
      // The user needs an Admin object, and isPermitted must also accept the project. Either
      // failure goes to doDenied with the "permissions" key.
      if (admin != null) {
        String contextPath = getContextPath(request);
        StringBuffer uri = new StringBuffer(contextPath).append("/permission.jsp?");
        String projectId = request.getParameter("project");
        // A missing or empty project parameter redirects with the param.missing message, filled
        // through StringUtil.replace with the name "project".
        if (projectId == null || projectId.length() == 0) {
          String lang = SessionUtil.getLanguage(session);
          response.sendRedirect(uri.append(encode(request, getMessageError(lang, StringUtil.replace(MessageCode.get("param.missing", lang), "project")))).toString());
          return;
        }
        Project project = Project.getInstance(projectId);
        if (isPermitted(user, project)) {
          FieldBase fieldBase = project.getFieldBase();
          String[] controledFields = project.controlledFields();
          // Example: a controlled field "status" reads the parameters "status" and
          // "status_readonly". When no value was sent, getParameterValues returns null, and that
          // null is passed on as is.
          for (int i = 0; i < controledFields.length; i++) {
            String field = controledFields[i];
            fieldBase.setDeniedGroups(field, request.getParameterValues(field));
            fieldBase.setReadOnlyGroups(field, request.getParameterValues(new StringBuffer(field).append("_readonly").toString()));
          }
          // Runs after every field has its new group lists and before saving, so the denied-field
          // setup sees all the changes.
          project.setupDeniedFields();
          try {
            fieldBase.save();
            // The cached Project for this id is invalidated only after a successful save. On
            // success the project id is also appended as the project parameter, so the page
            // reopens on the same project.
            ReloadableManager.invalidate("com.normenix.bean.Project", projectId);
            response.sendRedirect(uri.append(encode(request, com.normenix.util.StringUtil.replace(MessageCode.get("permission.saved", SessionUtil.getLanguage(session)), projectId))).append("&project=").append(projectId).toString());
          } catch (Exception e) {
            // On save failure the user is redirected with the error message first, and the
            // exception is logged afterwards with the same text.
            String lang = SessionUtil.getLanguage(session);
            String errmsg = com.normenix.util.StringUtil.replace(MessageCode.get("permission.save.failed", lang), projectId);
            response.sendRedirect(uri.append(encode(request, getMessageError(lang, errmsg))).toString());
            Log.error(errmsg, e);
          }
        } else {
          doDenied(session, request, response, "permissions");
        }
      } else {
        doDenied(session, request, response, "permissions");
      }
    }
  }

  // Decodes a string literal that was scrambled at build time.
  private static String unscramble(String encoded) {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int index = 0;
    int pending;
    if (length <= 1) {
      pending = 0;
    } else {
      pending = 1;
    }
    while (true) {
      if (pending != 0) {
        if (index >= length) {
          return new String(chars);
        }
        pending = 0;
        continue;
      }
      char[] target = chars;
      int position = index;
      while (true) {
        char c = target[position];
        int key;
        switch (index % 5) {
          case 0:
            key = 90;
            break;
          case 1:
            key = 70;
            break;
          case 2:
            key = 19;
            break;
          case 3:
            key = 43;
            break;
          default:
            key = 73;
            break;
        }
        target[position] = (char) (c ^ key);
        index++;
        if (length != 0) {
          pending = 1;
          break;
        }
        target = chars;
        position = length;
      }
    }
  }

  private static final String EMPTY = "";
}
