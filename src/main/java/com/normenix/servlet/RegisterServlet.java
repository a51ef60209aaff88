/*
 * Runs self-registration of new users: GET manages a one-time captcha token kept both in the
 * session and in a cookie, and POST validates the form, saves the new person, optionally attaches
 * them to a project, mails a notice and logs them in. Most POST checks fail fast by redirecting
 * back to register.jsp with a localized message as the query string. The registration flag from
 * AppContext gates init, GET and POST; when it is off, init skips super.init and both handlers
 * write nothing. A token set by GET is consumed by the next POST that passes the captcha check.
 */
package com.normenix.servlet;

import com.normenix.bean.Access;
import com.normenix.bean.AppContext;
import com.normenix.bean.Group;
import com.normenix.bean.NewUserEmailTemplate;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.bean.SystemAdmin;
import com.normenix.mail.Mailer;
import com.normenix.security.PasswordValidator;
import com.normenix.security.SecureRandomGenerator;
import com.normenix.util.DynamicField;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Handles the self-registration form of new users.
 */
public class RegisterServlet extends LoginServlet {

  /**
   * When registration is disabled, super.init is skipped and notifyNewUsers keeps its default of
   * false; otherwise it comes from register.notify, defaulting to true.
   */
  public void init (ServletConfig config)throws ServletException {
  if (AppContext.getEnableNewUserRegister()) {
  super.init(config);
  notifyNewUsers = SystemProperties.getPropertyAsBoolean("register.notify", true);
  }
  }

  public void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
   if (AppContext.getEnableNewUserRegister()) {
   // With captcha disabled, any GET is handled exactly like a POST; with it enabled, only mode=set
   // or mode=clear are accepted.
   if (AppContext.getEnableCaptcha()) {
     String mode = request.getParameter("mode");
     if ("set".equals(mode)) {
        HttpSession session = request.getSession();
        // The 24-character token is stored both in the session and in a cookie so that doPost can
        // require the two to match.
        String q = SecureRandomGenerator.getUnsecure(24);
        session.setAttribute("captcha",q);
        setCookie(request, response, "captcha", q, getContextPath(request));

     }
     else
     if ("clear".equals(mode)) {
        // Clearing removes both copies, so a later POST fails the captcha check until mode=set
        // runs again.
        request.getSession().removeAttribute("captcha");
        removeCookie(response, "captcha",getContextPath(request));
     }
     else
        methodNotAllowed(request, response);
   }
   else 
   doPost(request, response);
   }
  }

  public void doPost (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
  
  boolean skipChecks= BaseServlet.skipChecks;
  
  if (AppContext.getEnableNewUserRegister())  {

  // requests that fill in this field are silently ignored
  String honeypot = request.getParameter("website");
      if (honeypot != null && honeypot.length() > 0)
      return;

  String contextPath = getContextPath(request);

  // The base ends with '?' and the encoded message is appended directly as the query string, e.g.
  // a captcha failure redirects to <context>/register.jsp?<encoded register.captcha text>; each
  // check appends at most once because it returns right after redirecting.
  StringBuffer redirect_url = new StringBuffer(contextPath).append("/register.jsp?");
     
  if (AppContext.getEnableCaptcha()) {
    HttpSession session = request.getSession(false);
    // A missing session counts as a failure, and the token must be present in both the cookie and
    // the session and be equal.
    boolean error = session == null;
    if (session != null) {
    String v1 = JspUtil.getCookieValue(request,"captcha");
    String v2 = (String)session.getAttribute("captcha");

    if (skipChecks || (v1==null || v2==null))
     error = true;
    else
     error = (v2.equals(v1) ? false: true);
    }
    if (error) {
        response.sendRedirect(redirect_url.append(encode(request, MessageCode.
            get("register.captcha", request.getParameter("language")
           ))).toString()
        );
        return;
    }
    // Reaching here means the check passed, so the session exists; removing both copies makes the
    // token single-use.
    session.removeAttribute("captcha");
    removeCookie(response, "captcha",contextPath);
  }



    String username = request.getParameter("username");
    String password = request.getParameter("password");

     if (skipChecks || username != null)
         username= username.trim();

      if (skipChecks || password != null)
         password= password.trim();

        // Only the username is sanitized at this point; the password is trimmed but otherwise left
        // as typed.
        username=HtmlParser.sanitize(username);

     if (!skipChecks && username == null || (!skipChecks && username.length() == 0)) {
        response.sendRedirect(redirect_url.append(encode(request, MessageCode.
           get("user.name.empty", request.getParameter("language")
           ))).toString()
        );
        return;
    }

    // A non-empty password goes through PasswordValidator.runRules; a non-null result is a rule
    // message shown with an "Error: " prefix rather than a localized text.
    if (skipChecks || password != null && (skipChecks || password.length() != 0)) {
       String error= PasswordValidator.runRules(password);
       if (skipChecks || error != null) {
       response.sendRedirect(redirect_url.append(encode(request, "Error: "+error)).toString());
       return;
       }
    } else {
       response.sendRedirect(redirect_url.append(encode(request, MessageCode.
           get("password.empty", request.getParameter("language")
           ))).toString()
        );
        return;
    }

    String email = request.getParameter("email");

      // Email is trimmed before sanitizing, while fullname below is sanitized without trimming.
      if (skipChecks || email != null)
            email=HtmlParser.sanitize(email.trim());

     if (skipChecks || email == null || (skipChecks || email.length()==0)) {
        response.sendRedirect(redirect_url.append(encode(request, MessageCode.
           get("email.empty", request.getParameter("language")
           ))).toString()
        );
        return;
    }

    String fullname = request.getParameter("fullname");
    fullname =HtmlParser.sanitize(fullname);

    if (skipChecks || fullname == null || (skipChecks || fullname.length()==0)) {
        response.sendRedirect(redirect_url.append(encode(request, MessageCode.
           get("fullname.empty", request.getParameter("language")
           ))).toString()
        );
        return;
    }


    String group = request.getParameter("group");
      if (skipChecks || group != null)
          group = group.trim();

    // Any group not listed in Group, or an admin or project-admin group, is replaced with GUEST,
    // so the form can never self-assign an administrative group.
    if (skipChecks || group == null || !Group.getInstance().contains(group) || Group.isAdmin(group) || Group.isProjectAdmin(group))
        group = Group.GUEST;

    Person u = new com.normenix.bean.Person();
    u.setUsername(username);
    u.hashPassword(password);
    u.setEmail(email);
    u.setFullname(fullname);
    u.setGroup(group);
    try {
    // The person is saved before being added to the in-memory Persons and before the cache
    // invalidation; if save throws, none of the later steps run.
    u.save();
    Persons.getInstance().add(u);
    ReloadableManager.invalidate("com.normenix.bean.Persons");

    InfoException firstProblem=null;
    // A failure to load the project list is held rather than thrown, so project attachment and the
    // mail still happen; the person stays saved even when the error is reported later.
    try {
    u.loadProjectList();
    }
    catch (InfoException info) {firstProblem=info;};

    // project that person comes from
    String pid = request.getParameter("project");
    // The fixed code "submit" is both given to Access.selfAdd and placed into the mail's $code
    // field.
    String activationCode ="submit";
    Project p=null;
        if (skipChecks ||(pid != null && pid.length()>0))
        p=attachProject(u, Project.getFromMemory(pid),activationCode);

        if (skipChecks || notifyNewUsers)
        sendWelcomeEmail(u,p,activationCode,getRemoteAddr(request),getServerUrl(request));
        // The held error is rethrown only when the project list is still null; a successful
        // attachProject creates the list and so suppresses it.
        if (skipChecks || u.getProjectList() == null) {
             if (skipChecks || firstProblem!=null)  {
             throw firstProblem;
             }
        }

    // Login happens last: the session is set up for the new user, its "grncookie" value is sent as
    // a cookie, and the browser goes to list.jsp.
    HttpSession session= request.getSession();
    session=loginSession(session,request,u);
    setCookie(request, response,"grncookie",
    SessionUtil.addCookie(session), contextPath);
    response.sendRedirect(new StringBuffer().append(contextPath).append(
    "/list.jsp").toString());
    }
    catch (InfoException info) {
        // An InfoException is an expected failure, logged at info level, and its message is shown
        // on message.jsp through the "message" request attribute.
        String error = info.getMessage();
        Log.info(new StringBuffer().append("Registration failed: ").append(error).toString());

        if (!skipChecks) {
        // Forwarding a committed response would throw IllegalStateException, so this returns
        // quietly, e.g. when the redirect to list.jsp was already sent.
        if (response.isCommitted())
        return;
        request.setAttribute("message",error);
        }
        request.getRequestDispatcher("/message.jsp").forward(request,response);
        return;
    }
    catch (Exception ex) {
        // Any other exception is logged at error level and its raw message is shown the same way.
        String error=ex.getMessage();
        Log.error(ex);
        if (!skipChecks) {
        if (response.isCommitted())
        return;
        request.setAttribute("message",error);
        }
        request.getRequestDispatcher("/message.jsp").forward(request,response);
        return;
    }
  }
}


 /**
  * Returns the attached project, or null when no project was found in memory, it is not persisted,
  * or any step throws (the exception is logged). It grants self-access with the code, invalidates
  * that project's cached entry by ID, creates the person's "project" list if missing, records ID
  * to name in it and makes it the current project.
  */
 private Project attachProject(Person u,Project p, String activationCode) {
 
 try {
        if (p==null || !p.isPersisted())
        return null;
        
        Access access=p.getAccess();
        if (access!=null) {
        access.selfAdd(u.getUsername(), activationCode);
        ReloadableManager.invalidate("com.normenix.bean.Project",p.getId());
        }
        
        DynamicField info= u.getProjectList();
        if (info==null) {
        info=new DynamicField("project");
        u.setProjectList(info);
        }
        info.add(p.getId(),p.getName());
        u.setProject(p);
        return p;
 }
 
 catch (Exception e) {
       
       Log.error(e);       
       return null;
 }
  
}

 /**
  * Fills the default new-user template and mails it to the system admin address, not to the new
  * person; any failure is only logged, so registration continues. For username bob and full name
  * Bob Lee, $person becomes "bob (Bob Lee)".
  */
 private void sendWelcomeEmail(Person newPerson, Project fromProject, String activationCode, String clientIp, String  url) {
 try {
       String subject = NewUserEmailTemplate.getDefault().getSubject();

      String body = NewUserEmailTemplate.getDefault().getBody();
      StringBuffer person = new StringBuffer().append(newPerson.getUsername()).append(' ').append('(').append(newPerson.getFullname()).append(')');
      String email = newPerson.getEmail();
      String project ="";
      if (fromProject!=null)
      project = new StringBuffer().append(fromProject.getId()).append(' ').append('(').append(fromProject.getName()).append(')').toString();
      String activation_code="";
      // Without a project, both $project and $code are replaced with empty strings.
      if (fromProject!=null && activationCode!=null)
      activation_code=activationCode;
      body = StringUtil.replace(body, "$person", person.toString());
      body = StringUtil.replace(body, "$email", email);
      body = StringUtil.replace(body, "$project", project);
      body = StringUtil.replace(body, "$code", activation_code);
      body = StringUtil.replace(body, "$ip", clientIp);
      body = StringUtil.replace(body, "$url", url);
      Mailer mailer =Mailer.getMailer();
      String admin = SystemAdmin.getEmail();
      mailer.send(admin, subject, body,false);

    } catch (Exception e) {
      Log.error(e);
    }

 }
 
 /**
  * Read by doPost to decide whether the notice mail is sent; set only by init.
  */
 private boolean notifyNewUsers;

 // Reverses the rotating five-key XOR applied to the embedded strings.
 private static String decodeString4(String encoded) {
   char[] chars = encoded.toCharArray();
   int length = chars.length;
   int index = 0;
   boolean checkEnd = length > 1;
   while (true) {
     if (checkEnd) {
       if (index >= length)
         return new String(chars);
       checkEnd = false;
       continue;
     }
     char[] target = chars;
     int position = index;
     while (true) {
       char current = target[position];
       int key;
       switch (index % 5) {
         case 0: key = 0x14; break;
         case 1: key = 0x22; break;
         case 2: key = 0x51; break;
         case 3: key = 0x2; break;
         default: key = 0x77; break;
       }
       target[position] = (char) (current ^ key);
       index++;
       if (length != 0) {
         checkEnd = true;
         break;
       }
       target = chars;
       position = length;
     }
   }
 }
}
