/*
 * Handles forgotten-password requests. When the feature is switched on, a POST naming a user or an
 * e-mail address is resolved to a person, who gets a freshly generated password that is stored and
 * mailed out. The user is found first by username and otherwise by the submitted e-mail address.
 * The system administrator is matched separately against its configured address. Each outcome of
 * an enabled request ends in a redirect with a localized message, going to the password page, the
 * login page or a local forward URI.
 */
package com.normenix.servlet;

import com.normenix.bean.AppContext;
import com.normenix.bean.PasswordEmailTemplate;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.SystemAdmin;
import com.normenix.bean.UserManager;
import com.normenix.mail.EmailAddress;
import com.normenix.mail.Mailer;
import com.normenix.security.PasswordGenerator;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PasswordServlet extends BaseServlet {
  /**
   * The base initialisation runs only while forgot-password is enabled; otherwise init returns
   * without calling super.init.
   */
  public void init(ServletConfig config) throws ServletException {
    if (com.normenix.bean.AppContext.getEnableForgotPassword()) {
      super.init(config);
    }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // When the feature is disabled, the POST returns without writing any response or redirect.
    if (AppContext.getEnableForgotPassword()) {
      StringBuffer uri = getPageUri(request, "/password.jsp?");
      String username = request.getParameter("username");
      String email = null;
      Persons persons = Persons.getInstance();
      Person person = null;
      boolean isAdmin = false;

      // A blank or all-space username counts as absent. The administrator is matched
      // case-insensitively and gets no lookup here, so its e-mail stays null and must come from
      // the email parameter. Other names are resolved through Persons, and a null result leaves
      // username null.
      if (username != null && (username = username.trim()).length() > 0) {
        if (username.equalsIgnoreCase(SystemAdmin.getUsername())) {
          isAdmin = true;
        } else {
          username = persons.getUsername(username);
          if (username != null) {
            email = persons.getEmail(username);
          }
        }
      }

      // Falls back to the email parameter when no address was found, and a value without '@' is
      // discarded. For the administrator the address must equal the stored admin address, and a
      // match sets person directly, which skips the checks below. For anyone else the address must
      // belong to a system user, and it then supplies both the username and the address.
      if (email == null) {
        email = request.getParameter("email");
        if (email != null && email.indexOf('@') != -1) {
          EmailAddress emailaddr = new EmailAddress(email.trim());
          if (isAdmin) {
            person = SystemAdmin.getAdmin();
            if (!emailaddr.equals(person.getEmail())) {
              person = null;
              email = null;
            }
          } else if (!UserManager.isSystemUser(emailaddr)) {
            email = null;
          } else {
            username = emailaddr.getUser();
            email = emailaddr.getAddress();
          }
        } else {
          email = null;
        }
      }

      // These checks apply only while no person is set, and they run in order. Example: the admin
      // username sent with no email parameter leaves username set but email null, so the redirect
      // reports the missing e-mail.
      if (person == null) {
        if (username == null) {
          response.sendRedirect(uri.append(encode(request, MessageCode.get("password.user.unknown", request.getParameter("language")))).toString());
          return;
        } else if (email == null) {
          response.sendRedirect(uri.append(encode(request, MessageCode.get("password.email.missing", request.getParameter("language")))).toString());
          return;
        } else if (EmailAddress.isAlias(email)) {
          response.sendRedirect(uri.append(encode(request, MessageCode.get("password.email.alias", request.getParameter("language")))).toString());
          return;
        }
      }
      try {
        if (person == null) {
          // Deactivated people are loaded too, so they get the inactive message rather than the
          // unknown-user message.
          person = persons.getPersonWithDeactivated(username);
        }
        if (person == null) {
          response.sendRedirect(uri.append(encode(request, MessageCode.get("password.user.unknown", request.getParameter("language")))).toString());
          return;
        } else if (person.isActive()) {
          // The new password is stored before the mail goes out. If sending throws, the catch
          // below reports failure, but the stored password has already been replaced.
          String password = new PasswordGenerator().get();
          person.updatePassword(password);
          sendPasswordEmail(email, username, password);
          Log.info(new StringBuffer("New password sent by email to  on request from ").insert(30, email).append(getRemoteAddr(request)).toString());
          String forwardUri;
          StringBuffer forward;
          // A forward URI is used only if LoginServlet.isLocalUri accepts it; otherwise the login
          // page is used. A '?' is added unless it is already last, e.g. "/home" becomes "/home?"
          // followed by the encoded message.
          if ((forwardUri = request.getParameter("forward")) == null || !LoginServlet.isLocalUri(forwardUri)) {
            forward = getPageUri(request, "/login.jsp").append("?");
            forward.append(encode(request, MessageCode.get("password.sent", request.getParameter("language"))));
          } else {
            forward = new StringBuffer(forwardUri);
            if (!forwardUri.endsWith("?")) {
              forward.append("?");
            }
            forward.append(encode(request, MessageCode.get("password.sent", request.getParameter("language"))));
          }
          response.sendRedirect(forward.toString());
        } else {
          response.sendRedirect(uri.append(encode(request, MessageCode.get("password.inactive", request.getParameter("language")))).toString());
        }
      } catch (Exception e) {
        // Any exception from the lookup, the password update, the mailing or the success redirect
        // lands here.
        Log.error("Cannot send a new password", e);
        response.sendRedirect(uri.append(encode(request, MessageCode.get("password.failed", request.getParameter("language")))).toString());
        return;
      }
    }
  }

  /**
   * Fills the default template by replacing $username and $password in its body, and uses the
   * subject unchanged. Exceptions from the template or the mailer propagate to the catch in
   * doPost.
   */
  private void sendPasswordEmail(String email, String name, String newpassword) throws Exception {
    String subject = PasswordEmailTemplate.getDefault().getSubject();
    String body = StringUtil.replace(PasswordEmailTemplate.getDefault().getBody(), "$username", name);
    body = StringUtil.replace(body, "$password", newpassword);

    Mailer mailer = Mailer.getMailer();
    mailer.send(email, subject, body, false);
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
            key = 101;
            break;
          case 1:
            key = 48;
            break;
          case 2:
            key = 10;
            break;
          case 3:
            key = 84;
            break;
          default:
            key = 42;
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
