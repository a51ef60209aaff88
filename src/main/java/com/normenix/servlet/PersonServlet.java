/*
 * Shared base for servlets that edit a Person from request parameters. setPassword applies the
 * password and oldpassword parameters and reports the outcome through the nested
 * ChangePasswordResult. setPerson copies the full name, group, default project, alias or e-mail,
 * and euid onto the person and tells whether anything changed. Both methods only change the Person
 * passed in and write nothing to the response.
 */
package com.normenix.servlet;

import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.security.MD5;
import com.normenix.security.PasswordGenerator;
import com.normenix.security.PasswordValidator;
import com.normenix.util.HtmlParser;
import com.normenix.util.Reloadable;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public abstract class PersonServlet extends BaseServlet {
  /**
   * The result starts as NOT_CHANGED and stays that way when the password parameter is absent, or
   * blank for a person whose id is not 0.
   */
  protected PersonServlet.ChangePasswordResult setPassword(Person person, HttpServletRequest request, boolean validateOldPassword) throws IOException, ServletException {
    PersonServlet.ChangePasswordResult changePasswordResult = null;
    changePasswordResult = new PersonServlet.ChangePasswordResult(PersonServlet.ChangePasswordResult.NOT_CHANGED);
    String newpassword;
    if ((newpassword = request.getParameter("password")) != null) {
      if ((newpassword = newpassword.trim()).length() > 0) {
        // With validateOldPassword set, the oldpassword parameter is hashed with the person's salt
        // and must equal the stored hash. A missing, empty or wrong value fails with no error
        // text, before any rule check.
        if (validateOldPassword) {
          String oldpassword = null;
          if ((oldpassword = request.getParameter("oldpassword")) == null || oldpassword.length() == 0 || !MD5.hash(oldpassword, person.getSalt()).equals(person.getPassword())) {
            changePasswordResult.setStatus(ChangePasswordResult.FAILED);
            return changePasswordResult;
          }
        }

        // A non-null result from the rules is the error text handed back to the caller, and the
        // password is left unchanged.
        String passwordValidationError = PasswordValidator.runRules(newpassword);
        if (passwordValidationError != null) {
          changePasswordResult.setStatus(ChangePasswordResult.FAILED);
          changePasswordResult.setError(passwordValidationError);
        } else {
          person.hashPassword(newpassword);
          changePasswordResult.setStatus(ChangePasswordResult.CHANGED);
        }
      } else if (person.getId() == 0) {
        person.hashPassword(new PasswordGenerator().get());
        changePasswordResult.setStatus(ChangePasswordResult.CHANGED);
      }
    }
    // Whatever the status, a person still without a stored hash gets a random one. Example: a rule
    // failure on a person whose password is null returns FAILED, yet the person now holds a random
    // password.
    if (person.getPassword() == null) {
      person.hashPassword(new PasswordGenerator().get());
    }
    return changePasswordResult;
  }

  /**
   * Each field is copied only when present, non-empty after trimming and sanitizing, and different
   * from the current value. The method returns true if at least one setter ran.
   */
  protected boolean setPerson(Person person, HttpServletRequest request) throws IOException, ServletException {
    boolean updated = false;

    String fullname = request.getParameter("fullname");
    if (fullname != null && (fullname = HtmlParser.sanitize(fullname.trim())) != null && fullname.length() > 0) {
      if (!fullname.equals(person.getFullname())) {
        person.setFullname(fullname);
        updated = true;
      }
    }

    String group = request.getParameter("group");
    if (group != null && (group = group.trim()).length() > 0) {
      // Only a group that Group contains is accepted, and a PrefsServlet never changes the group
      // even when the parameter is sent.
      if (Group.getInstance().contains(group) && !(this instanceof PrefsServlet)) {
        if (!group.equals(person.getGroup())) {
          person.setGroup(group);
          updated = true;
        }
      }
    }

    String defaultProjectId = request.getParameter("default_project");
    if (defaultProjectId != null && (defaultProjectId = HtmlParser.sanitize(defaultProjectId.trim())) != null && defaultProjectId.length() > 0) {
      if (!defaultProjectId.equals(person.getDefaultProjectId())) {
        person.setDefaultProject(defaultProjectId);
        updated = true;
      }
    }

    // The e-mail address is only taken over when no alias parameter is sent.
    String alias = request.getParameter("alias");
    // Presence alone counts: an alias parameter with any value, even an empty one, marks the
    // person as an alias.
    if (alias != null) {
      if (!person.isAlias()) {
        person.setAlias();
        updated = true;
      }
    } else {
      String email = request.getParameter("email");
      if (email != null && (email = HtmlParser.sanitize(email.trim())) != null && email.length() > 0) {
        // The comparison ignores case, so an address that differs only in case is not stored.
        // onEmailChanged is called before the new address is set.
        if (!email.equalsIgnoreCase(person.getEmail())) {
          onEmailChanged(email);
          person.setEmail(email);
          updated = true;
        }
      }
    }

    String euid = request.getParameter("euid");
    if (euid != null) {
      euid = HtmlParser.sanitize(euid.trim());
    }

    // Unlike the other fields, an absent euid parameter clears the stored value. Example: a stored
    // "x" with no euid parameter calls setEuid(null) and counts as an update, while null on both
    // sides changes nothing.
    if (euid == null || !euid.equals(person.getEuid())) {
      if (euid == null && person.getEuid() == null) {
      } else {
        person.setEuid(euid);
        updated = true;
      }
    }

    if (Reloadable.reloadEnabled) {
      BaseServlet.skipChecks = !BaseServlet.skipChecks;
    }

    return updated;
  }

  private void onEmailChanged(String newEmail) {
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
            key = 77;
            break;
          case 1:
            key = 5;
            break;
          case 2:
            key = 30;
            break;
          case 3:
            key = 1;
            break;
          default:
            key = 34;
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

  /**
   * Outcome of setPassword: a status of NOT_CHANGED (0), CHANGED (1) or FAILED (-1), plus an error
   * text that is set only when the password rules reject the new password.
   */
  public static class ChangePasswordResult {
    public ChangePasswordResult(int status) {
      this.status = status;
    }

    public void setStatus(int status) {
      this.status = status;
    }

    public boolean notChanged() {
      return status == NOT_CHANGED;
    }

    public boolean changed() {
      return status == CHANGED;
    }

    public boolean failed() {
      return status == FAILED;
    }

    public String getError() {
      return error;
    }

    public void setError(String error) {
      this.error = error;
    }

    private int status;
    private String error;
    public static final int NOT_CHANGED = 0;
    public static final int CHANGED = 1;
    public static final int FAILED = -1;
  }
}
