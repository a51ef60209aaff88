<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.Access,com.normenix.bean.Person,com.normenix.bean.Project,com.normenix.bean.Reminder,com.normenix.bean.Schema,com.normenix.servlet.SessionUtil,com.normenix.util.Field,java.util.Arrays,java.util.List" %><%!
    // text for an HTML attribute or element
    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    // options of a (multiple) select, the chosen ones selected
    static String options(String[] values, String[] chosen) {
        StringBuilder b = new StringBuilder();
        List c = chosen == null ? null : Arrays.asList(chosen);
        for (int i = 0; values != null && i < values.length; i++) {
            b.append("<option").append(c != null && c.contains(values[i]) ? " selected" : "").append('>')
             .append(esc(values[i])).append("</option>");
        }
        return b.toString();
    }

    // day, hour and minute inputs named prefix + day|hour|minute
    static String period(String prefix, int[] v) {
        return "<input type=\"text\" name=\"" + prefix + "day\" size=\"3\" value=\"" + v[0] + "\"> days "
             + "<input type=\"text\" name=\"" + prefix + "hour\" size=\"3\" value=\"" + v[1] + "\"> hours "
             + "<input type=\"text\" name=\"" + prefix + "minute\" size=\"3\" value=\"" + v[2] + "\"> minutes";
    }

    static String holiday(String name, int flag) {
        return "<select name=\"" + name + "\"><option value=\"0\">every day counts</option><option value=\"1\""
             + (flag != 0 ? " selected" : "") + ">holidays do not count</option></select>";
    }
%><%
    // The reminders of a project (ReminderServlet, /reminder): the list, and the form to add a
    // reminder or change the one of the parameter "id". A reminder mails the issues that its
    // filter finds once they are older than the scheduled time; the mails go to the actions'
    // addresses and $responsible / $author / $originator. Only the administrator sees it;
    // reminders run in the licensed edition only.
    Person me = SessionUtil.getPerson(session);
    if (me == null || !me.isAdmin()) {
        response.sendRedirect(request.getContextPath() + "/login.jsp");
        return;
    }
    String token = SessionUtil.getToken(session);
    String message = SessionUtil.getMessage(session, request);
    String pid = request.getParameter("project");
    Project project = pid == null ? null : Project.getInstance(pid);
    if (project != null && !project.isPersisted()) project = null;
    String url = request.getContextPath() + "/reminder";
%><!DOCTYPE html>
<html>
<head>
<title>Reminders</title>
</head>
<body>
<h1>Reminders<%= project == null ? "" : " of the project " + esc(project.getName()) %></h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<% if (!Project.Edition.reminder()) { %><p>Reminders are not part of this edition: they are kept, but not sent.</p><% } %>
<form method="get" action="">Project <input type="text" name="project" value="<%= esc(pid) %>"> <button type="submit">Show</button></form>
<% if (project != null) {
       Reminder[] all = Reminder.loadAll();
       String id = request.getParameter("id");
       Reminder edited = null; %>
<table border="1">
<tr><th>Reminder</th><th>Counts from</th><th>Repeat (minutes)</th><th>Actions</th><th></th></tr>
<% for (int i = 0; i < all.length; i++) {
       if (!project.getId().equals(all[i].getProject())) continue;
       if (all[i].getName().equals(id)) edited = all[i];
       List actions = all[i].getActions(); %>
<tr>
<td><a href="?project=<%= java.net.URLEncoder.encode(project.getId(), "UTF-8") %>&amp;id=<%= java.net.URLEncoder.encode(all[i].getName(), "UTF-8") %>"><%= esc(all[i].getName()) %></a></td>
<td><%= esc(all[i].getSdt()) %></td>
<td><%= all[i].getRepeatInterval() %></td>
<td><%= esc(actions == null ? "" : actions.toString()) %></td>
<td><form method="post" action="<%= url %>" style="display:inline">
<input type="hidden" name="token" value="<%= token %>">
<input type="hidden" name="project" value="<%= esc(project.getId()) %>">
<input type="hidden" name="id" value="<%= esc(all[i].getName()) %>">
<button type="submit" name="mode" value="delete">delete</button>
</form></td>
</tr>
<% }
   if (edited == null) edited = new Reminder(project.getId(), "");
   boolean isNew = edited.getName().length() == 0;
   Access access = project.getAccess();
   Field authors = access.getAuthors(false);
   Field responsibles = access.getResponsibles();
   String[] fields = project.getFields();
   List actions = edited.getActions();
   StringBuilder actionText = new StringBuilder();
   for (int i = 0; actions != null && i < actions.size(); i++) actionText.append(actions.get(i)).append('\n'); %>
</table>

<h2><%= isNew ? "Add a reminder" : "Change the reminder " + esc(edited.getName()) %></h2>
<form method="post" action="<%= url %>">
<input type="hidden" name="token" value="<%= token %>">
<input type="hidden" name="project" value="<%= esc(project.getId()) %>">
<input type="hidden" name="mode" value="<%= isNew ? "add" : "update" %>">
<table>
<tr><td>Name</td><td><% if (isNew) { %><input type="text" name="id" maxlength="100"><% } else { %><input type="hidden" name="id" value="<%= esc(edited.getName()) %>"><%= esc(edited.getName()) %><% } %></td></tr>
<tr><td>Counts from</td><td><select name="sdt"><option value="arrived">the issue's arrival</option><option value="modified"<%= "modified".equals(edited.getSdtName()) ? " selected" : "" %>>the last change</option></select>
after <%= period("sdt", splitOf(edited.getSdtValue())) %> <%= holiday("sdtholiday", edited.getSdtHolidayFlag()) %></td></tr>
<tr><td>Date field (optional)</td><td><select name="cdt"><option value="">none</option><%= options(fields, new String[] { edited.getCdtName() }) %></select>
<%= period("cdt", edited.getCdtArray()) %> <select name="cdtbefore"><option value="0">after</option><option value="1"<%= edited.getCdtTimeFlag() ? " selected" : "" %>>before</option></select>
<%= holiday("cdtholiday", edited.getCdtHolidayFlag()) %></td></tr>
<tr><td>Menu field (optional)</td><td><select name="cdm"><option value="">none</option><%= options(fields, new String[] { edited.getCdmName() }) %></select>
values <select name="cdmvalue" multiple><%
   String cdm = edited.getCdmName();
   Field cdmField = cdm == null || !project.isValidField(cdm) ? null : project.getFieldNoCreate(cdm); %><%= cdmField == null ? "" : options(cdmField.getValue(), edited.getCdmValue()) %></select></td></tr>
<tr><td>Repeat every</td><td><%= period("repeat", edited.getRepeatIntervalArray()) %> <%= holiday("repeatholiday", edited.getRepeatHolidayFlag()) %></td></tr>
<tr><td>Author</td><td><select name="author" multiple><%= options(authors == null ? null : authors.getValue(), edited.getAuthor()) %></select></td></tr>
<tr><td>Responsible</td><td><select name="responsible" multiple><%= options(responsibles == null ? null : responsibles.getValue(), edited.getResponsible()) %></select></td></tr>
<% String[] trailFields = { Schema.STATE, Schema.TRAIL_FIELDS[0], Schema.SEVERITY, Schema.PRIORITY };
   String[][] chosen = { edited.getState(), edited.getCategory(), edited.getSeverity(), edited.getPriority() };
   for (int i = 0; i < trailFields.length; i++) {
       Field f = project.isValidField(trailFields[i]) ? project.getFieldNoCreate(trailFields[i]) : null; %>
<tr><td><%= esc(trailFields[i]) %></td><td><select name="<%= trailFields[i] %>" multiple><%= f == null ? "" : options(f.getValue(), chosen[i]) %></select></td></tr>
<% } %>
<tr><td>Actions</td><td><textarea name="actions" rows="4" cols="60"><%= esc(actionText.toString()) %></textarea><br>
one a line: an e-mail address, $responsible, $author, $originator, or a class (com.normenix.service.SetResponsible user)</td></tr>
<tr><td>Mail subject</td><td><input type="text" name="subject" size="60" maxlength="255" value="<%= edited.getEmailTemplate().isDefault() ? "" : esc(edited.getEmailTemplate().getSubject()) %>"> (empty: the default)</td></tr>
<tr><td>Mail text</td><td><textarea name="body" rows="6" cols="60"><%= edited.getEmailTemplate().isDefault() ? "" : esc(edited.getEmailTemplate().getBody()) %></textarea><br>
tags: $name (project name), $id (issue numbers; a line with $id repeats for each issue, with $project $synopsis $state $category $severity $priority)</td></tr>
</table>
<button type="submit">Save</button>
<% if (!isNew) { %><a href="?project=<%= java.net.URLEncoder.encode(project.getId(), "UTF-8") %>">New reminder</a><% } %>
</form>
<% } %>
</body>
</html>
<%!
    // days, hours, minutes of a number of minutes
    static int[] splitOf(int minutes) {
        int hours = minutes / 60;
        return new int[] { hours / 24, hours % 24, minutes % 60 };
    }
%>
