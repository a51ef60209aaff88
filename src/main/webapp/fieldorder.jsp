<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/include/project-page.jspf" %><%
    // The order of a project's fields on the issue form and list (FieldOrderServlet, /fieldorder):
    // the parameter "order" repeated, one field name each, in the new order.
    if (me == null || me.getAdmin() == null) {
        response.sendRedirect(ctx + "/login.jsp");
        return;
    }
    if (project == null) {
        response.sendRedirect(ctx + "/admin.jsp");
        return;
    }
    String[] fields = project.getFields();
%><!DOCTYPE html>
<html>
<head>
<title>Field order</title>
</head>
<body>
<h1>Field order of <%= esc(project.getName()) %></h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<p>Change the names to reorder the fields (the first row comes first).</p>
<form method="post" action="<%= ctx %>/fieldorder">
<input type="hidden" name="token" value="<%= esc(token) %>">
<input type="hidden" name="project" value="<%= esc(project.getId()) %>">
<ol>
<% for (int i = 0; i < fields.length; i++) { %><li><input type="text" name="order" value="<%= esc(fields[i]) %>"> <%= esc(project.getField(fields[i]).getLabel()) %></li>
<% } %></ol>
<input type="submit" value="Save">
</form>
<p><a href="<%= ctx %>/admin.jsp">Administration</a></p>
</body>
</html>
