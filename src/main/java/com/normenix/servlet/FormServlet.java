/*
 * Receives HTML form posts, checks the caller's address against configured allow and deny
 * prefixes, and then creates a new issue or updates an existing one from the posted fields. The
 * issue comes from a session attribute, from an id in the request, or is built new for the posted
 * project. The posted state and assignee are resolved before the remaining fields, so the later
 * field lookups see the final state. The method then fills in trail and audit fields, attaches one
 * optional uploaded file, saves, and redirects to the "next" URL on success or to the "back" URL
 * with an encoded message on failure.
 */
package com.normenix.servlet;

import com.normenix.bean.FieldID;
import com.normenix.bean.File;
import com.normenix.bean.Group;
import com.normenix.bean.Issue;
import com.normenix.bean.Project;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.bean.UserManager;
import com.normenix.mail.EmailAddress;
import com.normenix.util.DateFormatException;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;
import com.normenix.util.http.HttpPost;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Processes form submissions and creates or updates issues from them.
 */
public class FormServlet extends BaseServlet {

  /**
   * Address prefixes from which requests are accepted.
   */
  private Set allowedAddresses = null;

  /**
   * Address prefixes that are rejected even when they are allowed.
   */
  private Set excludedAddresses = null;

  /**
   * Whether an existing issue may be loaded by an id taken from the request.
   */
  private boolean idFromRequest = false;

  /**
   * Initializes the servlet.
   */
  public void init (ServletConfig config) throws ServletException {
    super.init (config);

    // Config values are lowercased before splitting on comma, space or semicolon, so entries such
    // as "NONE" or "*" are recognised by the literal checks in matchesAnyPrefix.
    allowedAddresses = readSetParameter (config, "allow");
    excludedAddresses = readSetParameter (config, "deny");

    if (allowedAddresses == null) {
      allowedAddresses = new HashSet ();
    }

    // Loopback addresses for IPv4 and IPv6 are always added, so local posts are accepted unless a
    // deny prefix matches them.
    allowedAddresses.add ("127.0.0.1");
    allowedAddresses.add ("0:0:0:0:0:0:0:1");

    // Loading an issue by a posted id is only enabled when the allow list is not the open
    // wildcard, so a list containing "*" disables it.
    idFromRequest = !allowedAddresses.contains
                    ("*");
                  
    ServletUtil.waitForDatabase ();
  }

  /**
   * Reads a set of values from an initialization parameter.
   */
  private Set readSetParameter (ServletConfig config,
                                String parameterName) throws ServletException {
    String values = config.getInitParameter (parameterName);

    if (values != null) {
      values = values.toLowerCase ();
    }

    return (StringUtil.makeSet (values, ", ;"));
  }

  /**
   * Processes a doGet request. Simply forwards requests to {@link #doPost}.
   */
  public void doGet (HttpServletRequest request,
                     HttpServletResponse response) throws ServletException,
                                                          IOException {
    // GET and POST are handled alike, so a form or link using either method is processed the same
    // way.
    doPost (request, response);
  }

  /**
   * Creates or updates an issue from the submitted form fields.
   */
  public void doPost (HttpServletRequest request,
                      HttpServletResponse response) throws ServletException,
                                                           IOException {
    // The static flag is read once into a local, and when it is set the request is dropped right
    // away with no response written.
    final boolean skipChecks = BaseServlet.skipChecks;
    String userAddress = getRemoteAddr (request);

    if (skipChecks) {
      return;
    }

    // A refused address gets no redirect or error body, only a warning in the log.
    if (!isAllowedAddress (userAddress)) {
      Log.warn (new StringBuffer ()
                .append ("Form post refused from ")
                .append (userAddress)
                .toString ());
      return;
    }

    String issueAttribute = request.getParameter ("attribute");
    String nextUrl = request.getParameter ("next");
    String backUrl = request.getParameter ("back");
    // A trailing "?" is appended so that an encoded error message can be added straight after it
    // as a query string when redirecting back.
    if (!skipChecks && backUrl != null) {
      backUrl += "?";
    }

    Issue issue = null;

    if (issueAttribute != null) {
      // The session is never created here, so without an existing session the attribute is not
      // looked up and the issue stays null.
      HttpSession session = request.getSession (false);
      if (skipChecks || session != null) {
        issue = (Issue) session.getAttribute (issueAttribute);
      }

      // take the issue out of the session; an issue that was never saved is discarded
      if (!skipChecks) {
        if (issue != null) {
          // The issue is removed from the session so a repeated post cannot reuse it, and an issue
          // with id 0 was never saved, so the post falls back to the "project" parameter.
          session.removeAttribute (issueAttribute);
          if (!skipChecks) {
            if (issue.getId () == 0) {
              issue = null;
            }
          }
        }
      }
    }

    String projectId = null;

    // get project id
    if (!skipChecks) {
      if (issue == null) {
        projectId = request.getParameter ("project");
      }
      else {
        projectId = issue.getProjectId ();
      }
    }
    else {
      projectId = issue.getProjectId ();
    }

    if (!skipChecks) {
      // A missing or blank project ends the request without a redirect, leaving an empty response.
      if (projectId == null || projectId.trim ().length () == 0) {
        Log.warn ("Form post without a project");
        return;
      }
    }

    Project project = null;

    if (!skipChecks) {
      if (issue == null) {
        project = Project.getInstance (projectId);
      }
      else {
        // an existing issue already knows its project
        project = issue.getProject ();
      }
    }
    else {
      project = issue.getProject ();
    }

    if (!skipChecks) {
      if (!project.isPersisted ()) {
        Log.warn (new StringBuffer ()
                  .append ("Form post to an unknown project: ")
                  .append (projectId)
                  .toString ());
        try {
          // drop the cached project
          Project.removeFromMemory (projectId);
        }
        catch (Exception e) {
        }
        return;
      }
    }

    if (issue == null) {
      int issueId = 0;

      if (!skipChecks) {
        if (idFromRequest) {
          try {
            // The "issue" parameter is only used when id loading is enabled; zero or negative ids
            // are ignored, and a failed load is logged so the post goes on to create a new issue.
            issueId = StringUtil.toInt (request.getParameter ("issue"));
            if (issueId > 0) {
              issue = Issue.load (project, issueId);
            }
          }
          catch (Exception e) {
            Log.error (e);
          }
        }
      }
    }

    String author = null;

    if (!skipChecks) {
      if (issue != null) {
        // An existing issue keeps the author of its last trail, so the posted email is not
        // required for updates.
        author = issue.getLastTrail ().get ("author");
      }
      else {
        String userEmailAddress = request.getParameter
                                  ("email");

        if (redirectIfBlank (userEmailAddress, backUrl, response)) {
          return;
        }

        EmailAddress emailAddress = new EmailAddress (userEmailAddress);
        // A known system user of the project is recorded by user name; any other sender is
        // recorded by full email address.
        if (UserManager.isSystemUser (emailAddress, project)) {
          author = emailAddress.getUser ();
        }
        else {
          author = emailAddress.getAddress ();
        }
      }
    }
    else {
      author = issue.getLastTrail ().get ("author");
    }

    String subject = request.getParameter ("synopsis");

    // Synopsis and detail are only required when a new issue is being created; updates may omit
    // either.
    if (issue == null) {
      if (redirectIfBlank (subject, backUrl, response)) {
        return;
      }
    }

    String description = request.getParameter ("detail");

    if (issue == null && redirectIfBlank (description, backUrl, response)) {
      return;
    }

    if (!skipChecks) {
      if (issue == null) {
        issue = new Issue (projectId);
      }
    }

    if (subject != null) {
      issue.update ("synopsis", subject);
    }

    // A previous trail exists only for a saved issue (id not 0); for a new issue lastTrail stays
    // null, which selects the new-issue branch below.
    Trail lastTrail = (skipChecks || issue.getId () != 0) ? issue.getLastTrail () : null;
    Trail trail = null;

    if (description == null) {
      if (!skipChecks) {
        if (lastTrail != null) {
          // Without a posted detail the last trail is cloned and keeps its id, so the posted
          // values are applied to a copy of that entry.
          trail = (Trail) lastTrail.clone ();
          trail.setId (lastTrail.getId ());
        }
      }
      else {
        trail.setId (lastTrail.getId ());
      }
    }

    if (!skipChecks) {
      if (trail == null) {
        trail = new Trail (issue);
      }
    }

    if (!skipChecks) {
      if (description != null) {
        trail.set ("detail", description);
      }
      trail.set ("author", author);
      // The description variable is reused here to carry the posted "responsible" value into
      // newAssignee.
      description = request.getParameter ("responsible");
    }

    String newAssignee = description;
    // An empty assignee string is treated as no assignee, the same as an absent parameter.
    if (newAssignee != null && newAssignee.length () == 0) {
      newAssignee = null;
    }

    Map issueFields = getParameterMap (request);

    if (!skipChecks && lastTrail == null) {
      // New issue: the trail starts in the project's new state. With responsible=auto or none,
      // originator is set to the author first, then the default assignee for the new state is
      // computed from the posted fields and stored.
      trail.set (Schema.STATE, project.getNewState ());
      if (newAssignee == null || "auto".equalsIgnoreCase (newAssignee)) {
        // use the default assignee of the new state
        issue.set ("originator", trail.get ("author"));
        newAssignee = issue.defaultAssignee (project.getNewState (), issueFields);
      }
      trail.set ("responsible", newAssignee);
    }
    else {
      // Existing issue: state and assignee are first copied from the last trail, then the
      // transition is applied using the author's group, the current and requested states, the
      // current and requested assignee, and the auto-assign flag; any failure is swallowed,
      // leaving the copied values.
      trail.set (Schema.STATE, lastTrail.get (Schema.STATE));
      trail.set ("responsible", lastTrail.get ("responsible"));
      lastTrail = trail;

      try {
        String groupName = lastTrail.get ("author");
        Set group = (groupName != null) ?
                      Group.getGroup (project, groupName)
                      : null;
        trail.set (group,
                   trail.get (Schema.STATE),
                   request.getParameter (Schema.STATE),
                   trail.get ("responsible"),
                   newAssignee,
                   issue.isAutoAssigned ());
      }
      catch (Exception e) {
      }
    }

    // The resolved state replaces the posted one in the parameter map, so field values computed
    // below see the state actually stored on the trail.
    issueFields.put (Schema.STATE, new String[] {trail.get (Schema.STATE)});

    // Field ids 0 to 60 are visited; object fields are linked from the raw parameter and skip the
    // value update. A bad date aborts the whole post before saving and sends the user back with
    // the message.
    for (int i = 0; i < 61; i++) {
      String fieldName = FieldID.getName (i);
      if (!skipChecks) {
        if (project.getField (fieldName).isObjectField ()) {
          issue.addLinks (fieldName, request.getParameter (fieldName));

          continue;
        }
      }

      try {
        issue.update (fieldName, getIssueValue (issue, fieldName, issueFields));
      }
      catch (DateFormatException e) {
        Log.error (fieldName, e);
        String message = getMessageError ((String) null, e);
        if (backUrl != null) {
          response.sendRedirect (backUrl + encode (request, message));
        }
        return;
      }
    }

    String type = request.getParameter ("to");
    // The "to" and "bcc" values are only stored when they contain non-blank text, so blank inputs
    // leave any earlier values untouched.
    if (type != null) {
      if (type.trim ().length () > 0) {
        issue.set ("to", type);
      }
    }

    String bcc = request.getParameter ("bcc");

    if (bcc != null) {
      if (bcc.trim ().length () > 0) {
        issue.set ("bcc", bcc);
      }
    }

    // The state field is skipped because it was already resolved above, and date errors in trail
    // fields are ignored, unlike in the issue and audit field loops.
    for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++) {
      String name = Schema.TRAIL_FIELDS[i];
      if (!skipChecks) {
        if (name.equals (Schema.STATE)) {
          continue;
        }
      }

      try {
        trail.set (name,
                   getIssueValue (issue, name, issueFields));
      }
      catch (DateFormatException e) {
      }
    }

    // Audit fields audit_1 to audit_60 are copied into the trail; as with issue fields, a bad date
    // aborts the post and redirects back.
    for (int i = 1; i <= 60; i++) {
      String name = "audit_" + i;
      try {
        trail.set (name,
                   getIssueValue (issue, name, issueFields));
      }
      catch (DateFormatException e) {
        Log.error (name, e);
        String message = getMessageError ((String) null, e);
        if (backUrl != null) {
          response.sendRedirect (backUrl + encode (request, message));
        }
        return;
      }
    }

    // The trail is added before cc is set, and cc is then written onto that same trail object; a
    // blank cc is stored as null.
    issue.addTrail (trail);

    String trailValue = request.getParameter ("cc");
    if (trailValue != null && trailValue.trim ().length () == 0) {
      trailValue = null;
    }
    trail.set ("cc", trailValue);

    // All values of the multi-select "select_cc" parameter are passed to the issue together.
    issue.setCC (request.getParameterValues ("select_cc"));

    if (!skipChecks) {
      if (MultipartRequest.isMultipartRequest (request)) {
        try {
          String params = request.getCharacterEncoding ();
          int maxSize = getMaxPostSize ();

          // A configured maximum size of -1 or above selects the size-limited parser; anything
          // lower uses the default constructor.
          MultipartRequest mpreq = (maxSize >= -1) ?
                                   new MultipartRequest (request, maxSize, params)
                                   : new MultipartRequest (request, params);

          String filename = mpreq.getFilename ("file");

          // Only the upload field named "file" is read; an empty name or missing content adds no
          // attachment.
          if (filename != null && filename.length () > 0) {
            byte[] content = mpreq.getFileContent ("file");

            if (content != null) {
              filename = filename.trim ();

              String contentType = mpreq.getFileContentType ("file");
              if (contentType != null) {
                contentType = contentType.trim ();
              }

              File aFile = new File (filename, contentType, content);
              trail.addFile (aFile);
            }
          }
        }
        catch (Throwable th) {
          // Upload failures are only logged, so the issue is still saved without the file.
          Log.error (th);
        }
      }
    }

    try {
      // The "next" redirect happens only after a successful save; with neither "next" nor "back"
      // set, the response is left empty whatever the outcome.
      issue.save ();

      Log.info (new StringBuffer ("Form post from ")
                .append (userAddress)
                .append (" saved the issue ")
                .append (issue.getId ())
                .toString ());

      if (nextUrl != null) {
        response.sendRedirect (nextUrl);
      }
    }
    catch (InfoException e) {
      // A refusal raised during save is logged at info level and shown to the user through the
      // back URL, while any other failure is logged as an error.
      Log.info (new StringBuffer ("Form post refused: ")
                .append (e.getMessage ())
                .toString ());
      String message = getMessageError ((String) null, e);
      if (backUrl != null) {
        response.sendRedirect (backUrl + encode (request, message));
      }
    }
    catch (Throwable th) {
      String message = getMessageError ((String) null, th);
      Log.error (th);
      if (backUrl != null) {
        response.sendRedirect (backUrl + encode (request, message));
      }
    }
  }

  /**
   * Returns true if the specified value is null or blank, after redirecting
   * to the given URL or, without one, logging a warning.
   */
  private boolean redirectIfBlank (String value,
                                   String backUrl,
                                   HttpServletResponse response) throws IOException {
    // Returns true when the value is null, empty or only whitespace, after redirecting to backUrl
    // or logging a warning. Since "Form value missing: " is 20 characters, inserting at 20 appends
    // the value, and a null value appears as "null".
    if (value != null && value.trim ().length () != 0) {
      return (false);
    }

    if (backUrl != null) {
      response.sendRedirect (backUrl);
    }
    else {
      Log.warn
      ((new StringBuffer ("Form value missing: "))
       .insert (20, value).toString ());
    }

    return (true);
  }

  /**
   * Returns the new value of the field taken from the request parameters.
   */
  private String getIssueValue (Issue issue,
                                String fieldName,
                                Map parameters) throws DateFormatException {
    // Delegates to the issue, which derives the field's new value from the whole parameter map and
    // may throw on a badly formatted date.
    return (issue.getNewValue (fieldName, parameters));
  }

  /**
   * Returns true if the address matches the allowed prefixes and none of
   * the excluded ones.
   */
  private boolean isAllowedAddress (String address) {
    boolean allowed = false;

    if (address != null) {
      allowed = matchesAnyPrefix (address, allowedAddresses);

      if (allowed) {
        // exclusions override the allowed prefixes
        if (excludedAddresses != null) {
          allowed = !matchesAnyPrefix (address, excludedAddresses);
        }
      }
    }

    return (allowed);
  }

  /**
   * Returns true if the address matches at least one of the given prefixes.
   */
  private boolean matchesAnyPrefix (String address, Set prefixes) {
    if (prefixes.contains ("none")) {
      return (false);
    }
    else if (prefixes.contains ("*")) {
      return (true);
    }

    Iterator iter = prefixes.iterator ();
    while (iter.hasNext ()) {
      if (address.startsWith ((String) iter.next ())) {
        return (true);
      }
    }

    return (false);
  }

  /**
   * Posts a fixed form body to a URL.
   */
  public static void main (String[] args) throws Exception {
    // Sends a sample URL-encoded form to a local server, asking for automatic assignment and a
    // redirect to the site root after saving.
    URL url = new URL ("http://localhost:8080/form");

    String body = (new StringBuffer ()).append
                  ("project=demo").append
                  ("&email=user%40localhost").append
                  ("&synopsis=A+form+post").append
                  ("&detail=Posted+from+a+plain+form").append
                  ("&responsible=auto").append
                  ("&next=http%3A%2F%2Flocalhost%3A8080%2F")
                  .toString ();

    (new HttpPost ()).post (url, body);
  }

  /**
   * Each character is XORed with one of five key characters, chosen by its index modulo 5, so
   * applying the method twice returns the original string.
   */
  private static String decodeString(String str) {
    char[] array = str.toCharArray();
    int length = array.length;
    int index = 0;

    // XOR each character with a repeating five-character key
    do {
      array[index] = (char) (array[index] ^ (index % 5 == 0 ? '2' : index % 5 == 1 ? '\u0010' : index % 5 == 2 ? 'D' : index % 5 == 3 ? 'z' : 'Z'));
      index++;
    } while (index < length);

    return new String(array);
  }
}
