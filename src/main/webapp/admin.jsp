<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/include/project-page.jspf" %><%
    // The administration start page: the projects the administrator may configure, each with
    // the pages of its settings. The admin servlets send their messages here (?msg) when no
    // project was given or saving failed.
    Admin admin = me == null ? null : me.getAdmin();
    if (admin == null) {
        response.sendRedirect(ctx + "/login.jsp");
        return;
    }
    Field projects = admin.getProjects();
    String[] ids = projects == null ? null : projects.getValue();
%><!DOCTYPE html>
<html>
<head>
<title>Administration</title>
</head>
<body>
<h1>Administration</h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<table border="1" id="projects">
<tr><th>Project</th><th>Settings</th></tr>
<% for (int i = 0; ids != null && i < ids.length; i++) {
       String p = esc(ids[i]); %>
<tr><td><%= esc(admin.getProjectDisplay(ids[i])) %></td>
<td><a href="<%= ctx %>/fieldorder.jsp?project=<%= p %>">field order</a>
 | <a href="<%= ctx %>/workflow.jsp?project=<%= p %>">workflow</a>
 | <a href="<%= ctx %>/routing.jsp?project=<%= p %>">routing</a>
 | <a href="<%= ctx %>/projectemail.jsp?project=<%= p %>">e-mail</a>
 | <a href="<%= ctx %>/projecttheme.jsp?project=<%= p %>">theme</a>
 | <a href="<%= ctx %>/permission.jsp?project=<%= p %>">permissions</a>
 | <a href="<%= ctx %>/emailtrigger.jsp?project=<%= p %>">my e-mail triggers</a>
 | <a href="<%= ctx %>/reminder.jsp?project=<%= p %>">reminders</a></td></tr>
<% } %>
</table>
<% if (ids == null || ids.length == 0) { %><p>No projects. Create one with the TableManager command: project &lt;project&gt;.</p><% } %>
<p><a href="<%= ctx %>/users.jsp">Users</a> | <a href="<%= ctx %>/groups.jsp">Groups</a> | <a href="<%= ctx %>/mailbox.jsp">Mailboxes</a></p>
<p><a href="<%= ctx %>/prefs.jsp">Preferences</a> | <a href="<%= ctx %>/login?action=logout">Log out</a></p>
</body>
</html>
