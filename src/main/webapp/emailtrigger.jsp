<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.EmailTrigger,com.normenix.bean.Schema" %><%@ include file="/include/project-page.jspf" %><%
    // The e-mail triggers of the user in a project (EmailTriggerServlet, /emailtrigger): a trigger
    // "name" mails the user when an issue matches one of its lists: author, responsible,
    // assignable (the value of the assignment field), state, category, severity, priority.
    // "action": add, edit (the trigger exists) or delete. A trigger with empty lists is removed.
    if (me == null) {
        response.sendRedirect(ctx + "/login.jsp");
        return;
    }
    if (project == null) {
        response.sendRedirect(ctx + "/admin.jsp");
        return;
    }
    String[] names = EmailTrigger.load(me, project.getId());
    String name = request.getParameter("name");
    EmailTrigger trigger = null;
    if (name != null && has(names, name)) {
        trigger = new EmailTrigger(me, project.getId(), name);
        trigger.load();
    }
    Field users = project.getAccess().getResponsibles();
    Field authors = project.getAccess().getAuthors(true);
    Field assignable = project.getAssignableField();
%><!DOCTYPE html>
<html>
<head>
<title>E-mail triggers</title>
</head>
<body>
<h1>My e-mail triggers in <%= esc(project.getName()) %></h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<ul>
<% for (int i = 0; names != null && i < names.length; i++) { %><li><a href="?project=<%= esc(project.getId()) %>&amp;name=<%= esc(names[i]) %>"><%= esc(names[i]) %></a></li>
<% } %></ul>
<form method="post" action="<%= ctx %>/emailtrigger">
<input type="hidden" name="token" value="<%= esc(token) %>">
<input type="hidden" name="project" value="<%= esc(project.getId()) %>">
<p>Name <input type="text" name="name" value="<%= esc(name) %>">
<select name="action"><option value="<%= trigger == null ? "add" : "edit" %>"><%= trigger == null ? "add" : "save" %></option><option value="delete">delete</option></select></p>
<table border="1">
<tr><td>Author</td><td><select name="author" multiple><%= options(authors, trigger == null ? null : trigger.getAuthor()) %></select></td></tr>
<tr><td>Responsible</td><td><select name="responsible" multiple><%= options(users, trigger == null ? null : trigger.getResponsible()) %></select></td></tr>
<% if (assignable != null) { %><tr><td><%= esc(project.getField(assignable.getName()).getLabel()) %></td><td><select name="assignable" multiple><%= options(assignable, trigger == null ? null : trigger.getAssignable()) %></select></td></tr><% } %>
<tr><td>State</td><td><select name="<%= Schema.STATE %>" multiple><%= options(project.getField(Schema.STATE), trigger == null ? null : trigger.getState()) %></select></td></tr>
<tr><td>Category</td><td><select name="<%= Schema.TRAIL_FIELDS[0] %>" multiple><%= options(project.getField(Schema.TRAIL_FIELDS[0]), trigger == null ? null : trigger.getCategory()) %></select></td></tr>
<tr><td>Severity</td><td><select name="<%= Schema.SEVERITY %>" multiple><%= options(project.getField(Schema.SEVERITY), trigger == null ? null : trigger.getSeverity()) %></select></td></tr>
<tr><td>Priority</td><td><select name="<%= Schema.PRIORITY %>" multiple><%= options(project.getField(Schema.PRIORITY), trigger == null ? null : trigger.getPriority()) %></select></td></tr>
</table>
<input type="submit" value="Save">
</form>
</body>
</html>
