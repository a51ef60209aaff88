/*
 * Handles the issue actions of a tracker web front end, chosen by the "event" request parameter:
 * keeping a new-issue form, saving an issue, editing the detail of its last trail, branching,
 * moving or copying, locking and unlocking, removing object links, and several HTML fragments
 * requested by page scripts. doGet hands every request to doPost, which turns the event into
 * flags, checks the request method and validity for page requests, resolves the user, project and
 * issue number, and then runs the first branch that matches. Each branch ends by writing a
 * fragment, a status or a redirect. State shared between requests lives in the HttpSession through
 * SessionUtil: the current issue per project, IssueForm objects keyed by id, locked issues, the
 * issue list and its query. After a save, updateIssueList and setIssue keep the session's issue
 * list in step with the saved issue.
 */
package com.normenix.servlet;

import com.normenix.bean.Access;
import com.normenix.bean.Attachment;
import com.normenix.bean.FieldID;
import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.IssueList;
import com.normenix.bean.PermissionException;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.QueryUtil;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.util.BooleanUtil;
import com.normenix.util.DateFormatException;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.ListMaker;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class IssueServlet extends BaseServlet {

  private static final String EMPTY_PREFIX  = "";
  private static final String EMPTY_SUFFIX  = "";
  /**
   * Text placed between the notes and the display name of the logged-in user when an issue is
   * entered on behalf of another originator: two platform line separators, then "Entered by ". On
   * a system whose separator is "\n", notes "Broken" become "Broken\n\nEntered by U" for a user
   * displayed as U.
   */
  private static final String SEPARATOR     = new StringBuffer()
      .append(System.getProperty("line.separator"))
          .append(System.getProperty("line.separator"))
      .append("Entered by ").toString();

  /**
   * Call doPost.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // GET takes the same path as POST. Inside doPost the method check still turns away GET for
    // page events, so only the fragment events, remove_links, lock and unlock can be served by a
    // GET.
    this.doPost(request, response);
  }

  /**
   * Handle the issue actions selected by the event parameter.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // The context path starts every redirect URL built below.
    String my_contextpath = getContextPath(request);
    // Base URL for error and notice redirects. The page is chosen from the event just below, and
    // an encoded message is appended to it later.
    StringBuffer my_redirection = new StringBuffer(my_contextpath);
    // Passing false means no session is created here. The helpers below receive whatever session
    // the request already has.
    HttpSession session = request.getSession(false);

    boolean my_new_issue          = false;
    boolean my_responsible        = false;
    boolean my_branch_issue       = false;
    boolean my_move_issue         = false;
    boolean my_link_event         = false;
    boolean my_add_row            = false;
    boolean my_edit_detail        = false;
    boolean my_lock_issue         = false;
    boolean my_unlock_issue       = false;
    boolean my_remove_links       = false;
    boolean my_base_roles         = false;
    boolean my_cc_list            = false;
    boolean my_responsible_list   = false;

    // Keyword events are matched without regard to case, but the "link:" and "detail" prefixes are
    // matched case-sensitively. At most one flag is set.
    String my_event = request.getParameter("event");

    // "new" leads to newissue.jsp and a missing event to list.jsp. Any other value leads to
    // editissue.jsp, and a value that matches none of the keywords sets no flag, so it reaches the
    // save path at the end of doPost.
    if (my_event != null && my_event.equalsIgnoreCase("new")) {
      my_new_issue = true;
      my_redirection.append("/newissue.jsp?");
    }
    else if (my_event == null) {
      my_redirection.append("/list.jsp?");
    }
    else {
      my_redirection.append("/editissue.jsp?");
      if (my_event.equalsIgnoreCase("responsible")) {
        my_responsible = true;
      }
      else if (my_event.equalsIgnoreCase("branch")) {
        my_branch_issue = true;
      }
      else if (my_event.equalsIgnoreCase("move")) {
        my_move_issue = true;
      }
      else if (my_event.equalsIgnoreCase("lock")) {
        my_lock_issue = true;
      }
      else if (my_event.equalsIgnoreCase("unlock")) {
        my_unlock_issue = true;
      }
      else if (my_event.equalsIgnoreCase("add_row")) {
        my_add_row = true;
      }
      else if (my_event.equalsIgnoreCase("remove_links")) {
        my_remove_links = true;
      }
      else if (my_event.equalsIgnoreCase("base_roles")) {
        my_base_roles = true;
      }
      else if (my_event.equalsIgnoreCase("cc_list")) {
        my_cc_list = true;
      }
      else if (my_event.equalsIgnoreCase("responsible_list")) {
        my_responsible_list = true;
      }
      else if (my_event.startsWith("link:")) {
        my_link_event = true;
      }
      else if (my_event.startsWith("detail")) {
        my_edit_detail = true;
      }
    }

    // Requests answered directly to the AJAX caller.
    boolean my_ajax_request = my_link_event || my_responsible || my_add_row
        || my_base_roles || my_cc_list || my_responsible_list;

    // Check if request method is POST.
    if (!my_ajax_request && !my_remove_links && !my_lock_issue
        && !my_unlock_issue && isNotPostMethod(request)) {
      methodNotAllowed(request, response);
      return;
    }

    // Check valid request.
    if (!my_ajax_request && !isValidRequest(request, session)) {
      return;
    }

    // Text handed to getPerson: empty for lock and unlock, "error" for the fragment events except
    // link events, and null for link events and every page event.
    String my_text_prefix = null;
    if (my_lock_issue) {
      my_text_prefix = "";
    }
    else if (my_unlock_issue) {
      my_text_prefix = "";
    }
    else if (my_responsible) {
      my_text_prefix = "error";
    }
    else if (my_add_row) {
      my_text_prefix = "error";
    }
    else if (my_base_roles) {
      my_text_prefix = "error";
    }
    else if (my_cc_list) {
      my_text_prefix = "error";
    }
    else if (my_responsible_list) {
      my_text_prefix = "error";
    }

    // This takes care of logging.
    Person my_user = getPerson(session, request, response, my_text_prefix);
    if (my_user == null) { return; }
    Project my_project = null;
    String my_project_id = null;

    // Unlocking takes the project from the request.
    if (my_unlock_issue) {
      my_project_id = request.getParameter("project");
      my_project = Project.getInstance(my_project_id);
    }
    else {
      // Every other event first makes the request's project current for the user. A failure
      // redirects to the event's page with the error text.
      try {
        setProject(session, my_user, request);
      } catch (Exception e) {
        response.sendRedirect(my_redirection.append(encode(
            request, getMessageError(session, e))).toString());
        return;
      }
      my_project = my_user.getProject();
      my_project_id = my_project.getId();
    }

    // Target project for move and copy.
    String my_target_project_id = request.getParameter("target");
    if (my_target_project_id != null) {
      if (my_target_project_id.trim().length() == 0) {
        my_target_project_id = null;
      }
      else if (my_target_project_id.equals(my_project_id)) {
        my_target_project_id = null;
      }
    }

    // Get issue number.
    String my_num = request.getParameter("issue");
    int my_number = 0;
    if (my_num != null) {
      try {
        my_number = StringUtil.toInt(my_num);
      } catch (NumberFormatException e) {
        String my_language = SessionUtil.getLanguage(session);
        String my_text = StringUtil.replace(
          MessageCode.get("number.invalid",
                          my_language), my_num);
        Log.error(my_text);
        response.sendRedirect(my_redirection.append(encode(
            request, getMessageError(my_language, my_text))).toString());
        return;
      }
    }

    // Insert the option rows of a dependent field.
    if (my_add_row) {
      Issue my_issue = null;
      try {
        if (my_number != 0) {
          my_issue = loadIssue(session, my_project, my_number);
        }
      } catch (Exception e) {}

      // First parent field and its value.
      String my_parent_name = request.getParameter("parent_field");
      String my_parent_value = request.getParameter("parent_value");
      // An empty name or an empty value drops the whole first parent pair, so that pair is either
      // complete or both null.
      if (my_parent_name != null && my_parent_name.length() == 0) {
        my_parent_name = null;
        my_parent_value = null;
      }
      else if (my_parent_value != null && my_parent_value.length() == 0) {
        my_parent_name = null;
        my_parent_value = null;
      }

      // Second parent field and its value.
      String my_parent_name_1 = request.getParameter("parent2_field");
      String my_parent_value_1 = request.getParameter("parent2_value");
      // The second parent pair is normalised the same way.
      if (my_parent_name_1 != null && my_parent_name_1.length() == 0) {
        my_parent_name_1 = null;
        my_parent_value_1 = null;
      }
      else if (my_parent_value_1 != null && my_parent_value_1.length() == 0) {
        my_parent_name_1 = null;
        my_parent_value_1 = null;
      }

      // The field whose options are listed.
      String my_field_name = request.getParameter("field");
      String my_selected = null;
      Field my_ajax_field = null;
      String my_combo = null;
      try {
        // Three cases: the second parent is absent, both parents are present, or only the second
        // is. When both values are null, the first case asks for the field with null parent name
        // and value. A multi-select parent's value is split on ';', so "a;b" becomes {"a", "b"}.
        if (my_parent_value_1 == null) {
          if (my_parent_value != null
              && my_project.getField(my_parent_name).isMultiSelectField()) {
            my_ajax_field = my_project.getField(my_field_name, my_parent_name,
                StringUtil.makeArray(my_parent_value, ';'));
          }
          else {
            my_ajax_field = my_project.getField(
              my_field_name, my_parent_name, my_parent_value);
          }
        }
        else if (my_parent_value != null) {
          if (my_project.getField(my_parent_name).isMultiSelectField()
              || my_project.getField(my_parent_name_1).isMultiSelectField()) {
            my_ajax_field = my_project.getField(my_field_name, my_parent_name,
                StringUtil.makeArray(my_parent_value, ';'),
                my_parent_name_1, StringUtil.makeArray(my_parent_value_1, ';'));
          }
          else {
            my_ajax_field = my_project.getField(my_field_name, my_parent_name,
                my_parent_value, my_parent_name_1, my_parent_value_1);
          }
        }
        else {
          // Only the second parent is present, and its value is split when that parent is
          // multi-select.
          if (my_project.getField(my_parent_name_1).isMultiSelectField()) {
            my_ajax_field = my_project.getField(my_field_name, my_parent_name_1,
                StringUtil.makeArray(my_parent_value_1, ';'));
          }
          else {
            my_ajax_field = my_project.getField(
              my_field_name, my_parent_name_1, my_parent_value_1);
          }
        }
        // When the dependent field resolves to exactly one value, no selection is looked up and
        // only the multi-select flag is read.
        String[] my_ajax_values = my_ajax_field.getValue();
        boolean my_multivalue = false;
        if (my_ajax_values != null && my_ajax_values.length == 1) {
          my_multivalue = my_project.getField(
            my_field_name).isMultiSelectField();
        }
        else {
          // Otherwise the preselected value is the issue's current value, or the field's raw
          // default when there is none.
          if (my_issue == null) {
            my_selected = null;
          }
          else {
            my_selected = my_issue.get(my_field_name);
          }
          if (my_selected == null) {
            my_selected = my_project.getField(
              my_field_name).getRawDefault();
          }
          // A field without values gets the chosen value as its only option. A value that is not
          // among the options is dropped so that nothing is preselected.
          if (my_selected != null) {
            if (my_ajax_field.getValue() == null
                || my_ajax_field.getValue().length == 0) {
              my_ajax_field.set(new String[] {my_selected});
            }
            else if (!my_ajax_field.contains(my_selected)) {
              my_selected = null;
            }
          }
          my_multivalue = my_project.getField(
            my_field_name).isMultiSelectField();
        }
        // A multi-select field adds the " multiple" attribute to the select tag.
        if (my_multivalue) {
          my_combo = " multiple";
        }
      } catch (Exception e) {
        Log.error(new StringBuffer("Cannot list the options in ").append(my_project_id).append(
          ", parent ").append(my_parent_name).append(':')
          .append(my_parent_value).append(", field ").append(my_field_name)
          .toString(), e);
      }

      // Print rows.
      setTextResponseContentType(request, response);
      // The field name is passed through sanitizeOut before it is used as both the name and the id
      // attribute.
      PrintWriter my_writer = response.getWriter();
      my_writer.print("<select");
      if (my_combo != null) {
        my_writer.print(my_combo);
      }
      my_writer.print(" name=\"");
      my_writer.print(HtmlParser.sanitizeOut(my_field_name));
      my_writer.print("\" id=\"");
      my_writer.print(HtmlParser.sanitizeOut(my_field_name));
      my_writer.println("\">");

      // Whether the issue already has a value decides below if an empty first option is offered.
      String my_value = null;
      if (my_issue == null) {
        my_value = null;
      }
      else {
        my_value = my_issue.get(my_field_name);
      }
      // For a new issue with a single-select field that is mandatory for this user, an empty
      // option comes first, so that no real value is selected without the user choosing it.
      if (my_issue == null && my_combo == null
          && JspUtil.isFieldMandatory(my_field_name, my_project, my_user, my_issue)) {
        my_writer.println("<option value=\"\"></option>");
        my_writer.println(ListMaker.makeOptionList(my_ajax_field, my_selected));
        my_writer.println("</select>");
        return;
      }
      // An issue that already holds a value gets no empty option.
      if (my_value != null) {
        my_writer.println(ListMaker.makeOptionList(my_ajax_field, my_selected));
        my_writer.println("</select>");
        return;
      }
      // In the remaining cases an empty option is offered only if the field can be mandatory in
      // some situation.
      if (JspUtil.isFieldEverMandatory(my_field_name, my_project)) {
        my_writer.println("<option value=\"\"></option>");
      }
      my_writer.println(ListMaker.makeOptionList(my_ajax_field, my_selected));
      my_writer.println("</select>");
      return;
    }

    // Base roles, CC fields and responsibles of a state.
    if (my_base_roles || my_cc_list || my_responsible_list) {
      try {
        Issue my_issue = null;
        if (!my_base_roles) {
          my_issue = loadIssue(session, my_project, my_number);
        }
        String my_base_state = request.getParameter("base");
        Access my_access = my_project.getAccess();
        setTextResponseContentType(request, response);
        PrintWriter my_writer = response.getWriter();
        if (my_base_roles) {
          // The base role text for the "base" state is tag-escaped before it is written.
          my_writer.print(HtmlParser.escapeTag(
              my_access.getBaseRoleList(my_base_state)));
          return;
        }
        if (my_cc_list) {
          // The CC select's visible height is the cc field's maximum length, or 5 rows when that
          // is 0.
          int my_max_length = my_project.getFieldMaxLength("cc");
          if (my_max_length == 0) {
            my_max_length = 5;
          }
          my_writer.print("<select name=\"cc_users\" multiple size=\"");
          my_writer.print(my_max_length);
          my_writer.print("\">");
          // Only the first element of the array returned by getCCFields becomes the option list,
          // with nothing preselected.
          my_writer.print(ListMaker.makeOptionList(my_issue.getCCFields(
              my_user.getRoles(), my_base_state)[0], null));
          my_writer.print("</select>");
          return;
        }
        if (my_responsible_list) {
          // The state comes from the request, or from the issue's current state when the parameter
          // is missing or empty.
          String my_state = request.getParameter(Schema.STATE);
          if (my_state == null || my_state.length() == 0) {
            my_state = my_issue.get(Schema.STATE);
          }
          String my_assignee = request.getParameter("responsible");
          my_writer.print("<select name=\"responsible\">");
          my_writer.print(ListMaker.makeOptionList(
            my_access.getResponsibles(my_state, my_user.getRoles(),
                my_user.getUsername(), my_base_state), my_assignee));
          my_writer.print("</select>");
        }
      } catch (InfoException e) {
        Log.warn(new StringBuffer().append("Cannot list the users in ").append(
            my_project.getId()).append(": ")
            .append(e.getMessage()).toString());
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      } catch (Exception e) {
        Log.error(new StringBuffer().append("Cannot list the users in ")
            .append(my_project.getId()).toString(), e);
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      }
      return;
    }

    // Assignee name or list of responsibles.
    if (my_responsible) {
      try {
        Issue my_responsible_issue = loadIssue(session, my_project, my_number);
        Access my_access = my_project.getAccess();
        String my_state = request.getParameter(Schema.STATE);

        String my_base_state = request.getParameter("base");
        // An empty "base" is treated as none. A value starting with '0' is replaced by the issue's
        // base originator, and any other value is passed on as it is.
        if (my_base_state != null && my_base_state.length() == 0) {
          my_base_state = null;
        }
        else if (my_base_state != null && my_base_state.charAt(0) == '0') {
          my_base_state = my_responsible_issue.getBase("originator");
        }
        // The "default" flag counts as set when either the boolean or the flag form of the
        // parameter reads true.
        String my_flag = request.getParameter("default");
        boolean my_base_request = BooleanUtil.getBoolean(my_flag, false)
            || BooleanUtil.getFlagAsBoolean(my_flag, false);

        String my_assignee = request.getParameter("responsible");
        // Both "" and "auto" mean that no assignee was asked for.
        if (my_assignee != null) {
          if (my_assignee.length() == 0) {
            my_assignee = null;
          }
          else if (my_assignee.equals("auto")) {
            my_assignee = null;
          }
        }
        Trail my_last_trail = my_responsible_issue.getLastTrail();
        String my_last_assignee = null;
        if (my_last_trail == null) {
          my_last_assignee = null;
        }
        else {
          my_last_assignee = my_last_trail.get("responsible");
        }
        // When a state is given, its default assignee replaces the requested one. Under a base
        // request the replacement happens even when the default is null.
        String my_default_assignee = null;
        if (my_state != null) {
          my_default_assignee = my_responsible_issue
              .defaultAssignee(my_state, null);
        }
        if (my_base_request || my_default_assignee != null) {
          my_assignee = my_default_assignee;
        }

        // Revert to the last assignee.
        if (my_assignee == null
            || !my_access.isUserValid(my_assignee,
                new String[] {"edit", "edit_own", "edit_assigned",
                "edit_both"}, my_state)) {
          my_assignee = my_last_assignee;
        }

        // Otherwise the current user.
        if (my_assignee == null
            && my_access.isUserValid(my_user.getUsername(),
                new String[] {"edit", "edit_own", "edit_assigned",
                "edit_both"}, my_state)) {
          my_assignee = my_user.getUsername();
        }

        setTextResponseContentType(request, response);
        PrintWriter my_writer = response.getWriter();
        // A base request answers with a single selected option: the value has its quotes escaped
        // and the full name its tags escaped.
        if (my_base_request) {
          my_writer.print("<select name=\"responsible\">");
          my_writer.print("<option value=\"");
          my_writer.print(HtmlParser.escapeQuotation(my_assignee));
          my_writer.print("\" selected>");
          my_writer.print(HtmlParser.escapeTag(
              my_access.getFullname(my_assignee)));
          my_writer.print("</option>");
          my_writer.print("</select>");
          return;
        }
        // Otherwise the full list of responsibles for the state and the user's roles is written,
        // with the chosen assignee preselected.
        my_writer.print("<select name=\"responsible\">");
        my_writer.print(ListMaker.makeOptionList(
          my_access.getResponsibles(my_state, my_user.getRoles(),
                  my_user.getUsername(), my_base_state), my_assignee));
        my_writer.print("</select>");
      } catch (InfoException e) {
        Log.warn(new StringBuffer().append("Cannot list the responsibles in ").append(
            my_project.getId()).append(": ")
            .append(e.getMessage()).toString());
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      } catch (Exception e) {
        Log.error(new StringBuffer().append("Cannot list the responsibles in ")
            .append(my_project.getId()).toString(), e);
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      }
      return;
    }

    // Every remaining event except a link event needs saveAllowed for the session's current issue
    // and the number. A denial redirects with issue.denied, whose placeholder gets the raw "issue"
    // text.
    if (!my_link_event
        && !my_user.saveAllowed(
            SessionUtil.getIssue(session, my_project_id), my_number)) {
      response.sendRedirect(my_redirection.append(encode(request,
          StringUtil.replace(MessageCode.get("issue.denied",
          SessionUtil.getLanguage(session)), my_num))).toString());
      return;
    }

    // A "form" id must name a session form that matches that id, the project and the number. A
    // match supplies the list index; a miss redirects with form.unknown followed by " #" and the
    // number.
    IssueForm my_form = null;
    String my_form_id = request.getParameter("form");
    int my_selected = -1;
    if (my_form_id != null) {
      my_form = SessionUtil.getIssueForm(session, my_form_id);
      if (my_form != null
          && my_form.matches(my_form_id, my_project_id, my_number)) {
        my_selected = my_form.getIndex();
      }
      else {
        String my_text = MessageCode.get("form.unknown",
            SessionUtil.getLanguage(session));
        response.sendRedirect(my_redirection.append(encode(request,
            new StringBuffer(my_text).append(' ').append('#')
            .append(my_number).toString())).toString());
        return;
      }
    }
    else {
      // Without a form, the index comes from the "index" parameter. A non-numeric value is ignored
      // and leaves -1, meaning no list position.
      String my_index = request.getParameter("index");
      if (my_index != null) {
        try {
          my_selected = Integer.parseInt(my_index);
        } catch (NumberFormatException e) {}
      }
    }

    // Redirection URL for the issue view.
    StringBuffer my_issue_redirection = new StringBuffer(my_contextpath)
      .append("/editissue.jsp?project=")
      .append(my_project_id).append('&')
      .append("issue").append('=');

    // The form that asked for a linked issue.
    String my_requestor = request.getParameter("requestor");

    // Edit an object field of the form.
    if (my_link_event) {
      int my_start = my_event.indexOf(':');
      my_start++;
      int my_end = my_event.indexOf(':', my_start);
      if (my_start > 0 && my_end > my_start) {
        String my_object_id = my_event.substring(my_start, my_end);
        my_end++;
        String my_object_field = my_event.substring(my_end);
        // The form, found or newly created, records which object field is being edited and
        // receives the request's values, so nothing typed so far is lost.
        IssueForm my_object_form = getOrCreateIssueForm(session,
            my_form, my_project, my_number, my_selected);
        my_object_form.setCurrentObjectField(my_object_field);
        populateIssueForm(my_object_form, request);
        String my_id = my_object_form.getId();
        String my_value = my_object_form.get(my_object_field);
        if (my_value != null) {
          my_value = my_value.trim();
        }
        // A nonblank field value is forwarded to the query servlet as a search in the object's
        // project. A blank one redirects to that project's list with the form id as requestor.
        if (my_value != null && my_value.length() > 0) {
          request.setAttribute("search", my_value);
          request.setAttribute("project", my_object_id);
          request.setAttribute("requestor", my_id);
          request.getRequestDispatcher("/query")
              .forward(request, response);
          return;
        }
        StringBuffer my_object_redirection = new StringBuffer(my_contextpath);
        my_object_redirection.append("/list.jsp").append('?')
            .append("project").append('=').append(my_object_id).append('&')
            .append("requestor").append('=').append(my_id);
        response.sendRedirect(my_object_redirection.toString());
        return;
      }
      // With a requestor, the issue is handed back to the requesting form. A failed load is logged
      // and null is passed along with the number.
      if (my_requestor != null) {
        Issue my_requested_issue = null;
        try {
          my_requested_issue = loadIssue(session, my_project, my_number);
        } catch (Exception e) {
          Log.error(new StringBuffer("Cannot load the issue ")
              .append(my_project_id).append(':').append(my_number)
              .toString(), e);
        }
        returnToRequestor(session, my_contextpath, response, my_requestor,
            new Integer(my_number), my_requested_issue);
      }
      // Without a requestor the link event ends with no response body.
      return;
    }

    // Remove links of an object field.
    if (my_remove_links) {
      String my_field_name = request.getParameter("field");
      Set my_remove_ids = QueryUtil.parseNumbers(request.getParameter(
        "ids"));
      String my_multiselect_html = null;
      if (my_field_name != null && my_remove_ids != null
          && !my_remove_ids.isEmpty() && (my_number != 0 || my_form != null)) {
        String my_object_id
            = my_project.getField(my_field_name).getObjectId();
        if (my_object_id != null) {
          // A form whose links exist only in the form is edited in the form. Otherwise an existing
          // issue with a positive number has the links deleted from the issue itself.
          if (my_form != null && my_form.isLinksInFormOnly()) {
            my_form.deleteLinks(my_field_name, my_remove_ids);
            my_multiselect_html = JspUtil.getObjectFieldContent(
                Label.getInstance(SessionUtil.getLanguage(session)),
                my_user.getRoles(), my_object_id,
                my_form.getLinks(my_field_name));
          }
          else if (my_number > 0) {
            try {
              Issue my_remove_issue = loadIssue(
                  session, my_project, my_number);
              my_remove_issue.deleteLinks(my_field_name, my_remove_ids);
              my_multiselect_html = JspUtil.getObjectFieldContent(
                  Label.getInstance(SessionUtil.getLanguage(session)),
                  my_user.getRoles(), my_object_id,
                  my_remove_issue.getLinks(my_field_name));
            } catch (Exception e) {
              Log.error(new StringBuffer("Cannot load the issue ")
                  .append(my_project_id).append(':').append(my_number)
                  .toString(), e);
            }
          }
        }
      }
      // Success returns the re-rendered object field HTML. Every other case answers with status
      // 304.
      if (my_multiselect_html != null) {
        setTextResponseContentType(request, response);
        response.getWriter().print(my_multiselect_html);
        return;
      }
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return;
    }

    // Branch issue.
    if (my_branch_issue && my_target_project_id == null) {
      Issue my_issue;
      try {
        my_issue = loadIssue(session, my_project, my_number);
      } catch (Exception e) {
        response.sendRedirect(my_redirection.append(encode(
          request, getMessageError(session, e))).toString());
        return;
      }
      my_issue.setId(0);

      // Store the branch in a session form.
      IssueForm my_branch_form = createIssueForm(session, my_issue);
      StringBuffer my_branch_redirection = new StringBuffer(my_contextpath)
        .append("/newissue.jsp").append('?')
        .append("form").append('=')
        .append(my_branch_form.getId());
      if (my_requestor != null) {
        my_branch_redirection.append('&')
            .append("requestor").append('=')
            .append(my_requestor);
      }
      response.sendRedirect(my_branch_redirection.toString());
      return;
    }

    // Move issue, or copy it with a branch to another project.
    if (my_target_project_id != null && (my_move_issue || my_branch_issue)) {
      Issue my_action_issue;
      try {
        setProject(session, my_user, my_target_project_id);
        my_action_issue = loadIssue(session, my_project, my_number);
        if (my_move_issue) {
          my_action_issue.move(my_user, my_target_project_id);
        }
        else {
          my_action_issue.copy(my_user, my_target_project_id);
        }
      } catch (Exception e) {
        response.sendRedirect(my_redirection.append(encode(
          request, getMessageError(session, e))).toString());
        return;
      }
      SessionUtil.setIssue(session, my_target_project_id, my_action_issue);
      // The current time in milliseconds makes each redirect URL distinct.
      response.sendRedirect(new StringBuffer(my_contextpath)
        .append("/editissue.jsp?project=")
        .append(my_target_project_id).append('&')
        .append("issue").append('=')
        .append(my_action_issue.getId()).append("&time=")
        .append(System.currentTimeMillis()).toString());
      return;
    }

    // Keep the entered values in a form and show it again.
    if (my_new_issue) {
      my_form = getOrCreateIssueForm(session,
          my_form, my_project, my_number, my_selected);
      populateIssueForm(my_form, request);
      my_form_id = my_form.getId();
      StringBuffer my_form_redirection = new StringBuffer(my_contextpath)
        .append("/newissue.jsp?form=")
        .append(my_form_id);
      if (my_requestor != null) {
        my_form_redirection.append('&')
          .append("requestor").append('=')
          .append(my_requestor);
      }
      response.sendRedirect(my_form_redirection.toString());
      return;
    }

    // Update the detail of the last trail.
    if (my_edit_detail) {
      String my_result = null;
      Issue my_issue = null;
      if (my_number != 0) {
        try {
          my_issue = loadIssue(session, my_project, my_number);
        } catch (Exception e) {
          response.sendRedirect(my_redirection.append(encode(
              request, getMessageError(session, e))).toString());
          return;
        }
      }
      if (my_issue == null) {
        response.sendRedirect(my_redirection.append(encode(request,
            "There is no issue to change.")).toString());
        return;
      }
      // A missing or blank detail is stored as a single space.
      String my_detail = request.getParameter("detail");
      if (my_detail == null) {
        my_detail = " ";
      }
      else if (my_detail.trim().length() == 0) {
        my_detail = " ";
      }
      Trail my_last_trail = my_issue.getLastTrail();
      try {
        my_last_trail.updateDetail(my_detail);
      } catch (ConcurrentModificationException e) {
        my_issue_redirection.append(my_issue.getId()).append('&')
          .append("form").append('=')
          .append(getOrCreateIssueForm(session, my_form, my_project, my_number, my_selected).getId());
        if (my_requestor != null) {
          my_issue_redirection.append('&')
            .append("requestor").append('=')
            .append(my_requestor);
        }
        if (my_selected > -1) {
          my_issue_redirection.append("&index=").append(my_selected);
        }
        String my_warning = getMessageWarn(session, e);
        my_issue_redirection.append("&")
          .append(encode(request, my_warning));
        response.sendRedirect(my_issue_redirection.toString());
        return;
      } catch (InfoException e) {
        Log.info(new StringBuffer().append("Detail not changed: ")
          .append(e.getMessage()).toString());
        my_result = getMessageWarn(session, e);
      } catch (Exception e) {
        my_result = getMessageError(session, e);
        Log.error("Cannot change the detail", e);
      }
      my_issue_redirection.append(my_issue.getId());
      if (my_requestor != null) {
        my_issue_redirection.append('&')
          .append("requestor").append('=')
          .append(my_requestor);
      }
      if (my_selected > -1) {
        my_issue_redirection.append("&index=").append(my_selected);
      }
      my_issue_redirection.append("&time=")
        .append(System.currentTimeMillis());
      if (isErrorMessage(session, my_result)) {
        my_issue_redirection.append("&")
          .append(encode(request, my_result));
      }
      response.sendRedirect(my_issue_redirection.toString());
      return;
    }

    // Lock issue.
    if (my_lock_issue && my_number != 0) {
      String my_result;
      try {
        Issue my_requested_issue = loadIssue(session, my_project, my_number);
        if (my_requested_issue.getLockedBy() == null
            || !my_requested_issue.getLockedBy().equals(
                my_user.getUsername())) {
          my_requested_issue.setLockedBy(my_user.getUsername());
          my_requested_issue.setLockedDate(System.currentTimeMillis());
          my_requested_issue.lock();
        }
        if (my_requested_issue.getLockedBy() != null
            && my_requested_issue.getLockedBy().equals(
                my_user.getUsername())) {
          SessionUtil.setIssueLocked(session,
            my_project_id, my_requested_issue);
        }
        // The body is empty on success, or the exception message escaped by escapeAlert.
        my_result = "";
      } catch (InfoException e) {
        my_result = HtmlParser.escapeAlert(e.getMessage());
      } catch (Exception e) {
        my_result = HtmlParser.escapeAlert(e.getMessage());
        Log.error("Cannot lock the issue", e);
      }
      setTextResponseContentType(request, response);
      response.getWriter().print(my_result);
      return;
    }

    // Unlock issue.
    if (my_unlock_issue && my_number != 0) {
      try {
        Issue my_locked_issue = SessionUtil.removeIssueLocked(session,
          my_project_id, my_number);
        if (my_locked_issue != null
            && my_user.getUsername().equals(my_locked_issue.getLockedBy())) {
          my_locked_issue.setLockedBy(null);
          my_locked_issue.lock();
        }
        setTextResponseContentType(request, response);
      } catch (InfoException e) {
        HtmlParser.escapeAlert(e.getMessage());
      } catch (Exception e) {
        HtmlParser.escapeAlert(e.getMessage());
        Log.error("Cannot unlock the issue", e);
      }
      return;
    }

    // Save the issue.
    Issue my_issue = null;
    if (my_number != 0) {
      try {
        my_issue = loadIssue(session, my_project, my_number);
      } catch (Exception e) {
        response.sendRedirect(my_redirection.append(encode(
          request, getMessageError(session, e))).toString());
        return;
      }
    }
    boolean my_auto_assigned = false;
    if (my_issue == null) {
      my_issue = new Issue(my_project);
    }
    else {
      my_auto_assigned = my_issue.isAutoAssigned();
    }
    String my_language = SessionUtil.getLanguage(session);
    Label my_labels = Label.getInstance(my_language);

    // A disabled synopsis field keeps its base or default value.
    String my_synopsis = request.getParameter("synopsis");
    if (my_synopsis == null || my_synopsis.trim().length() == 0) {
      if (!my_project.isFieldEnabled("synopsis", my_user.getRoles())) {
        my_synopsis = my_issue.getBase("synopsis");
        if (my_synopsis == null) {
          my_synopsis = my_issue.getDefault("synopsis");
        }
        if (my_synopsis == null) {
          my_synopsis = "(no synopsis)";
        }
      }
    }
    if (my_synopsis != null && my_synopsis.trim().length() != 0) {
      my_issue.update("synopsis", my_synopsis);

      // Notes are required for a new issue.
      String my_notes = request.getParameter("detail");
      if (my_notes == null || my_notes.trim().length() == 0) {
        if (my_number == 0) {
          String my_label = my_labels.get("detail", my_project_id);
          response.sendRedirect(my_redirection.append(encode(request,
              StringUtil.replace(MessageCode.get("field.required",
              my_language), my_label))).toString());
          return;
        }
        if (my_issue.getId() == 0) {
          String my_label = my_labels.get("detail", my_project_id);
          response.sendRedirect(my_redirection.append(encode(request,
              StringUtil.replace(MessageCode.get("field.required",
              my_language), my_label))).toString());
          return;
        }
        my_notes = null;
      }
      Trail my_last_trail = null;
      if (my_issue.getId() == 0) {
        my_last_trail = null;
      }
      else {
        my_last_trail = my_issue.getLastTrail();
      }

      // Without notes the last trail is updated in place.
      Trail my_trail = null;
      if (my_notes == null && my_last_trail != null) {
        my_trail = (Trail) my_last_trail.clone();
        my_trail.setId(my_last_trail.getId());
      }
      if (my_trail == null) {
        my_trail = new Trail(my_issue);
      }

      // A blank originator means the current user. On a new issue, a different originator records
      // the user's display name for the separator. On an existing issue, the originator is written
      // to the issue and the trail author stays the current user.
      String my_submitter = request.getParameter("originator");
      String my_submitter_display = null;
      if (my_submitter == null || my_submitter.trim().length() == 0) {
        my_submitter = my_user.getUsername();
      }
      else if (my_issue.getId() == 0) {
        if (!my_submitter.equals(my_user.getUsername())) {
          my_submitter_display = my_user.getDisplay();
        }
      }
      else {
        my_issue.update("originator", my_submitter);
        my_submitter = my_user.getUsername();
      }
      // A new trail is authored by the submitter. An updated trail written by someone else gets
      // updateNotes with the submitter, and a failure there is only logged.
      if (my_notes != null) {
        my_trail.set("author", my_submitter);
      }
      else if (my_trail.getId() != 0
               && !my_user.getUsername().equals(my_trail.get("author"))) {
        try {
          my_trail.updateNotes(my_submitter);
        } catch (Exception e) {
          Log.error("Cannot note the change of the trail", e);
        }
      }
      if (my_notes != null && my_submitter_display != null) {
        my_notes = new StringBuffer(my_notes).append(SEPARATOR)
            .append(my_submitter_display).toString();
      }
      if (my_notes != null) {
        my_trail.set("detail", my_notes);
      }

      String my_assignee = request.getParameter("responsible");
      if (my_assignee != null && my_assignee.length() == 0) {
        my_assignee = null;
      }
      // The request parameters as a map, used below to work out each field's new value.
      Map properties = getParameterMap(request);
      // A new issue starts in the project's new state. With no assignee or "auto", the originator
      // is set first and then used to find the default assignee for that state.
      if (my_last_trail == null) {
        my_trail.set(Schema.STATE, my_project.getNewState());
        if (my_assignee == null
            || "auto".equalsIgnoreCase(my_assignee)) {
          my_issue.set("originator", my_submitter);
          my_assignee = my_issue.defaultAssignee(
              my_project.getNewState(), properties);
        }
        my_trail.set("responsible", my_assignee);
      }
      else {
        my_trail.set(Schema.STATE, my_last_trail.get(Schema.STATE));
        my_trail.set("responsible",
            my_last_trail.get("responsible"));
        try {
          my_trail.set(my_user.getRoles(), my_trail.get(Schema.STATE),
              request.getParameter(Schema.STATE),
              my_trail.get("responsible"), my_assignee, my_auto_assigned);
        } catch (PermissionException e) {
          String my_text = MessageCode.get("state.denied", my_language);
          response.sendRedirect(my_redirection.append(encode(
              request, my_text)).toString());
          Log.info(my_text);
          return;
        }
        applyIssueNoEmailFlag(request, my_issue, "responsible");
      }
      // The final state is put into the map so that the new field values are worked out against
      // it.
      properties.put(Schema.STATE, new String[] {my_trail.get(Schema.STATE)});

      // Goes over the 61 field ids by index. Object fields take links from the raw parameter, and
      // other fields get their new value. A date format error stops the save with the error. Each
      // field's no-email flag is copied as well.
      for (int my_index = 0; my_index < 61; ++my_index) {
        String my_field_id = FieldID.getName(my_index);
        if (my_project.getField(my_field_id).isObjectField()) {
          my_issue.addLinks(my_field_id, request.getParameter(my_field_id));
        }
        else {
          try {
            my_issue.update(my_field_id,
                getNewFieldValue(my_issue, my_field_id, properties));
          } catch (DateFormatException e) {
            response.sendRedirect(my_redirection.append(encode(
              request, getMessageError(session, e))).toString());
            return;
          }
          applyIssueNoEmailFlag(request, my_issue, my_field_id);
        }
      }

      // "no_email" turns mail off for the issue. Otherwise the chosen email groups and the no_cc
      // option are applied.
      boolean my_no_email = false;
      if (request.getParameter("no_email") != null) {
        my_no_email = true;
        my_issue.disableEmail();
      }
      else {
        my_issue.setRestrictedEmailGroups(
            request.getParameterValues("email_group"));
        my_issue.setNoEmailToCC(request.getParameter(
            "no_cc") != null);
      }

      // Blank "to" and "bcc" values are stored as null.
      String my_to = request.getParameter("to");
      if (my_to != null && my_to.trim().length() == 0) {
        my_to = null;
      }
      my_issue.set("to", my_to);
      String my_bcc = request.getParameter("bcc");
      if (my_bcc != null && my_bcc.trim().length() == 0) {
        my_bcc = null;
      }
      my_issue.set("bcc", my_bcc);

      // Every trail field except the state, which was set above, takes its new value. Date format
      // errors are ignored here, unlike for issue fields and audit fields.
      for (int my_field = 0; my_field < Schema.TRAIL_FIELDS.length;
          ++my_field) {
        String my_trail_field = Schema.TRAIL_FIELDS[my_field];
        if (!my_trail_field.equals(Schema.STATE)) {
          try {
            my_trail.set(my_trail_field,
                getNewFieldValue(my_issue, my_trail_field, properties));
          } catch (DateFormatException e) {}
        }
      }
      // Audit fields are numbered audit_1 to audit_60.
      for (int my_field = 1; my_field <= 60; ++my_field) {
        String my_option_field = new StringBuffer().append(
            "audit_").append(my_field).toString();
        try {
          my_trail.set(my_option_field,
              getNewFieldValue(my_issue, my_option_field, properties));
        } catch (DateFormatException e) {
          response.sendRedirect(my_redirection.append(encode(
            request, getMessageError(session, e))).toString());
          return;
        }
        applyIssueNoEmailFlag(request, my_issue, my_option_field);
      }

      String my_cc = request.getParameter("cc");
      if (my_cc != null && my_cc.trim().length() == 0) {
        my_cc = null;
      }
      my_issue.set("cc", my_cc);
      StringBuffer my_recipients = my_cc != null ? new StringBuffer(my_cc) : null;

      // Add the submitter's email when entered for another person.
      if (my_submitter_display != null) {
        String my_submitter_email = Persons.getInstance().isAliasUser(my_submitter)
            ? null : my_project.getAccess().getEmail(my_submitter);
        if (my_submitter_email != null) {
          if (my_cc == null) {
            my_recipients = new StringBuffer(my_submitter_email);
          }
          else if (my_cc.indexOf(my_submitter_email) == -1) {
            my_recipients.append(';').append(my_submitter_email);
          }
        }
      }
      // When the trail's cc is empty or already starts with a marker, the marker is put in front
      // of the recipients: "no_email" when mail is off, which turns "a@x" into "no_email a@x", or
      // "no_cc" when only CC mail is off and there are recipients.
      String my_trail_cc = my_trail.get("cc");
      if (my_trail_cc == null
          || my_trail_cc.startsWith("no_email")
          || my_trail_cc.startsWith("no_cc")) {
        if (my_no_email) {
          if (my_recipients == null) {
            my_recipients = new StringBuffer("no_email");
          }
          else {
            my_recipients.insert(0, ' ').insert(0, "no_email");
          }
        }
        else if (my_recipients != null && my_issue.getNoEmailToCC()) {
          my_recipients.insert(0, ' ').insert(0, "no_cc");
        }
      }
      String original_email_recipients = null;
      if (my_recipients == null) {
        original_email_recipients = null;
      }
      else {
        original_email_recipients = my_recipients.toString();
      }
      my_trail.set("cc", original_email_recipients);
      my_issue.setCC(request.getParameterValues("select_cc"));

      // Attachments held by the form move to the trail, and the form's link changes are applied to
      // the issue.
      if (my_form != null) {
        Attachment my_attachment = my_form.getAttachment();
        if (my_attachment != null) {
          my_trail.setFiles(my_attachment.getFiles());
        }
        my_form.updateIssueLinks(my_issue);
      }
      // The trail is added before the mandatory check, so the check sees the new values.
      my_issue.addTrail(my_trail);

      // List the missing mandatory fields.
      Set my_mandatory = my_issue.getNullMandatoryFields();
      if (my_mandatory != null) {
        StringBuffer my_missing_fields = null;
        Iterator it = my_mandatory.iterator();
        while (it.hasNext()) {
          String my_key = (String) it.next();
          if (my_missing_fields == null) {
            my_missing_fields = new StringBuffer();
          }
          else {
            my_missing_fields.append(',').append(' ');
          }
          my_missing_fields.append(my_labels.get(my_key, my_project_id));
        }
        String my_text = MessageCode.get("field.missing", my_language);
        response.sendRedirect(my_redirection.append(encode(request,
            StringUtil.replace(my_text, my_missing_fields.toString()))).toString());
        return;
      }

      // The user's signature goes onto the issue before save. A successful save removes the
      // session form and builds a message with a link to the issue, in which the requestor is
      // sanitised for HTML.
      String my_result;
      try {
        my_issue.setSignature(my_user.getSignature());
        my_issue.save();
        if (my_form != null) {
          SessionUtil.removeIssueForm(session, my_form.getId());
        }
        String my_message = MessageCode.get("issue.saved", my_language);
        StringBuffer my_link = new StringBuffer()
          .append("<a href=\"editissue.jsp?project=")
          .append(my_project_id).append('&').append("issue")
          .append('=').append(my_issue.getId());
        if (my_requestor != null) {
          my_link.append('&').append("requestor")
            .append('=').append(HtmlParser.sanitizeOut(my_requestor));
        }
        if (my_selected > -1) {
          my_link.append("&index=").append(my_selected);
        }
        my_link.append('"').append('>').append(my_issue.getId())
          .append("</a>");
        my_result = StringUtil.replace(my_message, my_link.toString());
      } catch (ConcurrentModificationException e) {

        // Keep the entered values in a form.
        IssueForm my_save_form = getOrCreateIssueForm(session,
          my_form, my_project, my_number, my_selected);
        my_save_form.set(my_issue);
        if (my_no_email) {
          my_save_form.set("no_email", " ");
        }
        my_issue_redirection.append(my_issue.getId()).append('&')
          .append("form").append('=')
          .append(my_save_form.getId());
        if (my_requestor != null) {
          my_issue_redirection.append('&')
            .append("requestor").append('=')
            .append(my_requestor);
        }
        if (my_selected > -1) {
          my_issue_redirection.append("&index=").append(my_selected);
        }
        String my_warning = getMessageWarn(session, e);
        my_issue_redirection.append("&")
          .append(encode(request, my_warning));
        response.sendRedirect(my_issue_redirection.toString());
        return;
      } catch (InfoException e) {
        Log.info(new StringBuffer().append("Issue not saved: ")
          .append(e.getMessage()).toString());
        my_result = getMessageWarn(session, e);
      } catch (Exception e) {
        my_result = getMessageError(session, e);
        Log.error("Cannot save the issue", e);
      }

      // A browse mode containing '2', or an error message, returns to the saved issue, which
      // becomes the session issue.
      String my_browse_mode = my_user.getBrowseMode();
      if ((my_browse_mode != null && my_browse_mode.indexOf('2') != -1)
          || isErrorMessage(session, my_result)) {
        my_issue_redirection.append(my_issue.getId());
        if (my_requestor != null) {
          my_issue_redirection.append('&')
            .append("requestor").append('=')
            .append(my_requestor);
        }
        if (my_selected > -1) {
          my_issue_redirection.append("&index=").append(my_selected);
        }
        my_issue_redirection.append("&time=")
          .append(System.currentTimeMillis());
        if (isErrorMessage(session, my_result)) {
          my_issue_redirection.append("&")
            .append(encode(request, my_result));
        }
        SessionUtil.setIssue(session, my_project_id, my_issue);
        response.sendRedirect(my_issue_redirection.toString());
        return;
      }

      // Go on to the next issue of the list.
      int my_next_number = 0;
      ++my_selected;
      int my_next_index = my_selected;
      if (my_browse_mode != null && my_browse_mode.indexOf('1') != -1
          && !isErrorMessage(session, my_result) && my_next_index > 0) {
        IssueList my_list = SessionUtil.getIssueList(session, my_project_id);
        if (my_list != null && my_list.size() > 1
            && my_next_index <= my_list.size()) {
          if (my_next_index == my_list.size()) {
            my_next_index = 0;
          }
          if (my_project_id.equals(my_list.getProjectId(my_next_index))) {
            my_next_number = my_list.getId(my_next_index);
          }
        }
      }
      if (my_next_number != 0) {
        // The next index is shifted by the list update. A removal gives -1, so an index of 0 would
        // become -1 and is then reset to 0.
        my_next_index += updateIssueList(session, my_user, my_project, my_issue);
        if (my_next_index == -1) {
          my_next_index++;
        }
        my_issue_redirection.append(my_next_number);
        if (my_requestor != null) {
          my_issue_redirection.append('&')
            .append("requestor").append('=')
            .append(my_requestor);
        }
        my_issue_redirection.append("&index=").append(my_next_index);
        response.sendRedirect(my_issue_redirection.toString());
        return;
      }

      // Without a referring URL, the message goes back on the event's page. Otherwise it is
      // appended with '?' or '&' as the URL requires, and the session list is updated first unless
      // the save failed.
      String my_url = SessionUtil.getReferUrl(session, my_project_id, my_requestor);
      if (my_url == null) {
        response.sendRedirect(my_redirection.append(
          encode(request, my_result)).toString());
        return;
      }
      StringBuffer my_refer_redirection = new StringBuffer(my_url);
      if (my_url.indexOf('?') != -1) {
        my_refer_redirection.append("&");
      }
      else {
        my_refer_redirection.append("?");
      }
      if (!isErrorMessage(session, my_result)) {
        updateIssueList(session, my_user, my_project, my_issue);
      }
      response.sendRedirect(my_refer_redirection.append(
          encode(request, my_result)).toString());
      return;
    }
    // Reached only when the synopsis stays blank: the message names the synopsis label.
    String my_error = MessageCode.get("field.required", my_language);
    response.sendRedirect(my_redirection.append(encode(request,
        StringUtil.replace(my_error, my_labels.get("synopsis",
        my_project_id)))).toString());
  }

  /**
   * Get IssueForm from session
   * or create it if not exists.
   */
  private IssueForm getOrCreateIssueForm(
    HttpSession session, IssueForm my_form,
    Project my_project, int my_number, int my_selected) {

    // A new form is built for the project and number, given the list index, and stored in the
    // session under its own id.
    if (my_form == null) {
      my_form = new IssueForm(my_project, my_number);
      my_form.setIndex(my_selected);
      SessionUtil.setIssueForm(session, my_form.getId(), my_form);
    }
    // For an existing issue, the form's link map is refreshed from the issue. Load failures are
    // logged and the form is still returned.
    if (my_number != 0) {
      try {
        Issue my_issue = loadIssue(session, my_project, my_number);
        if (my_issue != null) {
          my_form.setIssueLinkMap(my_issue);
        }
      } catch (InfoException e) {
        Log.error(new StringBuffer("Cannot load the issue ")
            .append(my_project.getId()).append(':').append(my_number)
            .append('.').append(' ').append(e.getMessage())
            .toString());
      } catch (Exception e) {
        Log.error(new StringBuffer("Cannot load the issue ")
            .append(my_project.getId()).append(':').append(my_number)
            .toString(), e);
      }
    }
    return my_form;
  }

  /**
   * Create a form for a branch.
   */
  private IssueForm createIssueForm(HttpSession session, Issue my_branch_issue) {
    // The form is built from the branch issue and stored in the session under its own id.
    IssueForm my_form = new IssueForm(my_branch_issue);
    SessionUtil.setIssueForm(session, my_form.getId(), my_form);
    return my_form;
  }

  /**
   * Copy the request values into the form.
   */
  private void populateIssueForm(IssueForm my_form, HttpServletRequest request) {
    // Several values of one parameter are joined into one string by makeString, while trail fields
    // keep only their first value.
    my_form.set("synopsis",
        request.getParameter("synopsis"));

    for (int i = 0; i < 61; ++i) {
      String my_field = FieldID.getName(i);
      my_form.set(my_field, StringUtil.makeString(
          request.getParameterValues(my_field)));
      applyFormNoEmailFlag(request, my_form, my_field);
    }

    // Set values.
    for (int i = 0; i < Schema.TRAIL_FIELDS.length; ++i) {
      String my_field = Schema.TRAIL_FIELDS[i];
      my_form.set(my_field, request.getParameter(my_field));
    }
    for (int i = 1; i <= 60; ++i) {
      String my_field = new StringBuffer().append("audit_").append(i)
          .toString();
      my_form.set(my_field, StringUtil.makeString(
          request.getParameterValues(my_field)));
      applyFormNoEmailFlag(request, my_form, my_field);
    }

    String my_field = request.getParameter("detail");
    my_form.set("detail", my_field);
    my_field = request.getParameter("cc");
    my_form.set("cc", my_field);
    my_form.setCC(request.getParameterValues("select_cc"));

    my_form.set("responsible", request.getParameter(
      "responsible"));
    my_form.set("originator", request.getParameter(
      "originator"));
    my_form.set("to", request.getParameter(
      "to"));
    my_form.set("bcc", request.getParameter(
      "bcc"));
    my_form.set("no_email", request.getParameter(
      "no_email"));
    applyFormNoEmailFlag(request, my_form, "responsible");

    my_form.set("no_cc", request.getParameter("no_cc"));

    // A missing or non-numeric "lockcount" is ignored and leaves the form's lock count as it was.
    try {
      my_form.setLockCount(Integer.parseInt(request.getParameter(
        "lockcount")));
    }
    catch (Exception e) {}
  }

  /**
   * Return the session issue if it matches the project and number,
   * otherwise load it or create a new one for number 0.
   */
  private Issue loadIssue(HttpSession session, Project my_project,
                          int my_number) throws Exception {

    // The session issue is reused when its id and project match. Otherwise a positive number is
    // loaded and 0 gives a new issue of the project.
    String my_project_id = my_project.getId();
    Issue my_issue = SessionUtil.getIssue(session, my_project_id);
    if (my_issue == null
        || my_issue.getId() != my_number
        || my_issue.getProjectId() == null
        || !my_issue.getProjectId().equals(my_project_id)) {

      if (my_project_id != null && my_number > 0) {
        my_issue = Issue.load(my_project, my_number);
      }
      else if (my_number == 0) {
        my_issue = new Issue(my_project);
      }
    }
    return my_issue;
  }

  private String getNewFieldValue(Issue my_issue, String my_field, Map parameterMap)
      throws DateFormatException {

    // The issue works out the value from the request parameter map and may throw
    // DateFormatException for a bad date.
    return my_issue.getNewValue(my_field, parameterMap);
  }

  /**
   * Retain flag 'no-email' when user resubmits.
   */
  private void applyIssueNoEmailFlag(
      HttpServletRequest request, Issue issue, String field) {
    // The flag is set when a parameter named after the field plus "_noemail" is present, such as
    // "responsible_noemail", and cleared otherwise.
    String flag = request.getParameter(
        field + "_noemail");
    if (flag != null) {
      issue.setNoEmailToResponsible(field, true);
    } else {
      issue.setNoEmailToResponsible(field, false);
    }
  }

  /**
   * Retain flag 'no-email' when user resubmits.
   */
  private void applyFormNoEmailFlag(
      HttpServletRequest request, IssueForm form, String field) {
    // Same rule as for the issue, applied to a form so that the choice survives when the form is
    // shown again.
    String flag = request.getParameter(
        field + "_noemail");
    if (flag != null) {
      form.setNoEmailToResponsible(field, true);
    } else {
      form.setNoEmailToResponsible(field, false);
    }
  }

  /**
   * Update the issue list in the session with the saved issue.
   * Returns -1 when the issue was removed from the list.
   */
  private int updateIssueList(HttpSession session,
                              Person user,
                              Project project,
                              Issue issue) {

    // Works only when the session has both an issue list and a query. The list is refreshed, and
    // the saved issue is matched by id and project.
    int aux = 0;
    String project_id = project.getId();
    IssueList list = SessionUtil.getIssueList(session, project_id);
    Issue[] issue_array = null;
    if (list != null) {
      list.refresh();
      issue_array = list.getIssues();
    }
    Query query = SessionUtil
        .getQuery(session, project_id);
    if (issue_array != null && query != null) {
      boolean update = false;
      int my_number = issue.getId();
      String my_project_id = issue.getProjectId();
      for (int i = 0; i < issue_array.length; ++i) {
        Issue issue_aux = issue_array[i];
        if (issue_aux.getId() == my_number
            && issue_aux.getProjectId().equals(my_project_id)) {
          // A matched entry is rebuilt from the saved issue unless the issue is closed and the
          // query ignores closed issues.
          if (!issue.isClosed() || !query.ignoreClosed()) {
            issue_array[i] = setIssue(user, project, issue_aux, issue
                , query.getShowColumns());
          }
          update = true;
          break;
        }
      }
      boolean inserted = (update == false);

      // Closed issues are removed when the query ignores them.
      if (issue.isClosed() && query.ignoreClosed()) {
        if (update) {
          Issue[] issue_array_aux = new Issue[issue_array.length - 1];
          for (int i = 0, j = 0; i < issue_array.length; ++i) {
            Issue issue_aux = issue_array[i];
            if (issue_aux.getId() != my_number
                || issue_aux.getProjectId().equals(my_project_id) == false) {
              issue_array_aux[j++] = issue_aux;
            }
          }
          SessionUtil.setIssueArray(session, project_id
              , issue_array_aux);
          aux = -1;
        }
        else {
          inserted = false;
        }
      }
      // An unlisted issue goes in before the first entry of its project: [X(P2), B1(P1), B2(P1)]
      // with a new P1 issue becomes [X, new, B1, B2]. If no entry matches, the last slot stays
      // null, so the entries shift right and the issue goes first.
      if (inserted) {
        Issue[] issue_array_aux = new Issue[issue_array.length + 1];

        // Insert before the first issue of the same project.
        for (int i = 0, j = 0; i < issue_array.length; ++i) {
          Issue issue_aux = issue_array[i];
          if (i == j && issue_aux.getProjectId().equals(my_project_id)) {
            issue_array_aux[j++] = setIssue(user, project, null, issue
                , query.getShowColumns());
          }
          issue_array_aux[j++] = issue_aux;
        }

        // Otherwise put it first.
        if (issue_array_aux[issue_array_aux.length - 1] == null) {
          for (int i = issue_array_aux.length - 1; i > 0; --i) {
            issue_array_aux[i] = issue_array_aux[i - 1];
          }
          issue_array_aux[0] = setIssue(user, project, null, issue
              , query.getShowColumns());
        }
        SessionUtil.setIssueArray(session, project_id
            , issue_array_aux);
      }
      // 0 means the list positions did not shift or the issue was inserted.
      return aux;
    }
    return aux;
  }

  /**
   * Copy the shown columns of an issue into a list entry.
   */
  protected static Issue setIssue(
      Person user, Project project, Issue issue_array
      , Issue issue, String[] value_name_set) {

    // A null entry starts a new list entry with the issue's id, and the issue's first trail
    // supplies author, detail and arrival date.
    Trail trail_array = null;
    if (issue_array == null) {
      issue_array = new Issue(issue.getProject());
      issue_array.setId(issue.getId());
      trail_array = (Trail)issue.getTrailList().get(0);
    }
    Persons persons = Persons.getInstance();
    for (int i = 0; i < value_name_set.length; ++i) {
      String value_name = value_name_set[i];
      // Columns: "editor" takes the issue's author, "responsible" the full name, and "author" the
      // base originator's full name when there is one. Object fields are rendered for the user's
      // roles, and other columns are copied, except detail and state.
      if (value_name.equals("editor")) {
        issue_array.set(value_name
          , issue.get("author"));
      }
      else if (value_name.equals("responsible")) {
        issue_array.set(value_name
          , persons.getFullname(issue.get(value_name)));
      }
      else if (value_name.equals("author")
               && issue.getBase("originator") != null) {
        issue_array.set(value_name
          , persons.getFullname(issue.getBase("originator")));
      }
      else if (project.getField(value_name).isObjectField()) {
        issue_array.set(value_name
          , issue.getObjectField(user.getRoles(), value_name));
      }
      else if (!value_name.equals("editor")
               && !value_name.equals("responsible")
               && !value_name.equals("author")
               && !value_name.equals("detail")
               && !value_name.equals("state")) {
        issue_array.set(value_name
          , issue.get(value_name));
      }
      // Only for new entries, the author without a base originator and the detail come from the
      // first trail.
      if (trail_array != null) {
        if (value_name.equals("author")
            && issue.getBase("originator") == null) {
          issue_array.set(value_name
            , persons.getFullname(trail_array.get(value_name)));
        }
        else if (value_name.equals("detail")) {
          issue_array.set(value_name
            , trail_array.get(value_name));
        }
      }
    }

    // The state, the last-modified time taken from the last trail's date, and for closed issues
    // the same time as closed date are always refreshed. The last trail is added to the entry.
    issue_array.set(Schema.STATE
        , issue.get(Schema.STATE));
    long modified_order = issue.getLastTrail().getDate();
    issue_array.setLastModified(modified_order);
    if (issue.isClosed()) {
      issue_array.setClosedDate(modified_order);
    }
    if (trail_array != null) {
      issue_array.setArrivedDate(trail_array.getDate());
    }
    issue_array.addTrail(issue.getLastTrail());
    return issue_array;
  }

  private static String decode4(String source) {
    char[] sch = source.toCharArray();
    int idx = 0;
    do {
      int key;
      switch (idx % 5) {
        case 0:
          key = 99;
          break;
        case 1:
          key = 74;
          break;
        case 2:
          key = 51;
          break;
        case 3:
          key = 98;
          break;
        default:
          key = 53;
          break;
      }
      sch[idx] = (char) (sch[idx] ^ key);
      idx++;
    } while (idx < sch.length);
    return new String(sch);
  }

}
