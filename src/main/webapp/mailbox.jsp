<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.MailBoxDaemon,com.normenix.bean.Person,com.normenix.bean.SystemAdmin,com.normenix.servlet.SessionUtil,com.normenix.util.Field" %><%!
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
%><%
    // The mailboxes whose mails become issues (MailBoxServlet, /mailbox): the list, the actions
    // start, stop, delete and reload, and the form to add a mailbox or change the one of the
    // parameter "id" (user@host). Only the administrator sees it.
    Person me = SessionUtil.getPerson(session);
    if (me == null || !me.isAdmin() || !(me.getAdmin() instanceof SystemAdmin)) {
        response.sendRedirect(request.getContextPath() + "/login.jsp");
        return;
    }
    Field projects = ((SystemAdmin) me.getAdmin()).getProjects();
    String[] projectIds = projects == null ? new String[0] : projects.getValue();
    String token = SessionUtil.getToken(session);
    String message = SessionUtil.getMessage(session, request);
    String[] names = MailBoxDaemon.lists();
    String id = request.getParameter("id");
    MailBoxDaemon edited = id == null ? null : MailBoxDaemon.getInstance(id);
    String project = edited != null ? edited.getProjectId() : request.getParameter("project");
    String url = request.getContextPath() + "/mailbox";
%><!DOCTYPE html>
<html>
<head>
<title>Mailboxes</title>
</head>
<body>
<h1>Mailboxes</h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<form method="post" action="<%= url %>">
<input type="hidden" name="token" value="<%= token %>">
<button type="submit" name="action" value="reload">Reload the mailboxes</button>
</form>
<table border="1">
<tr><th>Mailbox</th><th>Project</th><th>Host</th><th>User</th><th>Password</th><th>Properties</th><th>Refresh (minutes)</th><th>Assignable</th><th>Active</th><th></th></tr>
<% for (int i = 0; i < names.length; i++) {
       MailBoxDaemon d = MailBoxDaemon.getInstance(names[i]);
       if (d == null) continue; %>
<tr>
<td><a href="?id=<%= java.net.URLEncoder.encode(names[i], "UTF-8") %>"><%= esc(names[i]) %></a></td>
<td><%= esc(d.getProjectId()) %></td>
<td><%= esc(d.getHost()) %></td>
<td><%= esc(d.getUsername()) %></td>
<td><%= d.getPassword() == null ? "" : "******" %></td>
<td><%= esc(d.getProperties()) %></td>
<td><%= d.getRefreshTime() %></td>
<td><%= esc(d.getAssignable()) %></td>
<td><%= d.isActive() ? "yes" : "no" %></td>
<td><% String[] actions = { d.isActive() ? "stop" : "start", "delete" };
       for (int a = 0; a < actions.length; a++) { %><form method="post" action="<%= url %>" style="display:inline">
<input type="hidden" name="token" value="<%= token %>">
<input type="hidden" name="id" value="<%= esc(names[i]) %>">
<button type="submit" name="action" value="<%= actions[a] %>"><%= actions[a] %></button>
</form><% } %></td>
</tr>
<% } %>
</table>

<h2><%= edited == null ? "Add a mailbox" : "Change the mailbox " + esc(edited.getName()) %></h2>
<form method="post" action="<%= url %>">
<input type="hidden" name="token" value="<%= token %>">
<table>
<tr><td>Project</td><td><select name="project">
<% for (int i = 0; i < projectIds.length; i++) { %><option<%= projectIds[i].equals(project) ? " selected" : "" %>><%= esc(projectIds[i]) %></option>
<% } %></select></td></tr>
<tr><td>Host</td><td><input type="text" name="host" maxlength="255" value="<%= edited == null ? "" : esc(edited.getHost()) %>"></td></tr>
<tr><td>User</td><td><input type="text" name="username" maxlength="255" value="<%= edited == null ? "" : esc(edited.getUsername()) %>"></td></tr>
<tr><td>Password</td><td><input type="password" name="password" autocomplete="new-password"><%= edited == null ? "" : " (empty: unchanged)" %></td></tr>
<tr><td>Properties</td><td><input type="text" name="properties" size="60" maxlength="2000" value="<%= edited == null ? "" : esc(edited.getProperties()) %>">
(javax.mail settings joined by ";", e.g. mail.store.protocol=imap;mail.imap.port=143)</td></tr>
<tr><td>Refresh (minutes)</td><td><input type="text" name="refresh" size="4" value="<%= edited == null ? "5" : String.valueOf(edited.getRefreshTime()) %>"></td></tr>
<tr><td>Assignable</td><td><input type="text" name="assignable" maxlength="100" value="<%= edited == null ? "" : esc(edited.getAssignable()) %>"> (a value of the project's assignable field; empty: its default)</td></tr>
</table>
<button type="submit">Save</button>
<% if (edited != null) { %><a href="?">New mailbox</a><% } %>
</form>
</body>
</html>
