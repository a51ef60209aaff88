<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.Assignment,com.normenix.bean.Escalation" %><%@ include file="/include/project-page.jspf" %><%
    // The routing of a project (RoutingServlet, /routing): who becomes responsible of a new issue
    // by the value of one menu field ("field"), or of two ("field2"): assign_I (assign_I_J with two
    // fields) = the user for the I-th value ("-" = none). With "levels" = L > 0 the form is the
    // escalation instead: escalate_I_K (escalate_I_J_K) = the user an issue goes to when it is left
    // unhandled delay_I_K units (unit_I_K: days, hours, minutes) at level K.
    if (me == null || me.getAdmin() == null) {
        response.sendRedirect(ctx + "/login.jsp");
        return;
    }
    if (project == null) {
        response.sendRedirect(ctx + "/admin.jsp");
        return;
    }
    Assignment assignment = project.getAssignment();
    Escalation escalation = project.getEscalation();
    String field = request.getParameter("field");
    if (field == null) field = assignment.getFieldName();
    String field2 = request.getParameter("field2");
    if (field2 == null) field2 = assignment.getField2Name();
    Field menu = field == null ? null : project.getMenuField(field);
    Field menu2 = field2 == null || field2.length() == 0 ? null : project.getMenuField(field2);
    String[] values = menu == null ? null : menu.getValue();
    String[] values2 = menu2 == null ? null : menu2.getValue();
    String[] names = project.getFields();
    Field users = project.getAccess().getResponsibles();
    String[] units = { "days", "hours", "minutes" };
    int levels = 2;
%><!DOCTYPE html>
<html>
<head>
<title>Routing</title>
</head>
<body>
<h1>Routing of <%= esc(project.getName()) %></h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<form method="get" action="<%= ctx %>/routing.jsp">
<input type="hidden" name="project" value="<%= esc(project.getId()) %>">
Field <select name="field"><option value="">-</option>
<% for (int i = 0; i < names.length; i++) if (project.getMenuField(names[i]) != null) { %><option value="<%= esc(names[i]) %>"<%= selected(names[i].equals(field)) %>><%= esc(project.getField(names[i]).getLabel()) %></option><% } %></select>
and field <select name="field2"><option value="">-</option>
<% for (int i = 0; i < names.length; i++) if (project.getMenuField(names[i]) != null) { %><option value="<%= esc(names[i]) %>"<%= selected(names[i].equals(field2)) %>><%= esc(project.getField(names[i]).getLabel()) %></option><% } %></select>
<input type="submit" value="Choose">
</form>
<% if (values != null) { %>
<h2>Assignment</h2>
<form method="post" action="<%= ctx %>/routing">
<input type="hidden" name="token" value="<%= esc(token) %>">
<input type="hidden" name="project" value="<%= esc(project.getId()) %>">
<input type="hidden" name="field" value="<%= esc(field) %>">
<% if (values2 != null) { %><input type="hidden" name="field2" value="<%= esc(field2) %>"><% } %>
<table border="1">
<% for (int i = 0; i < values.length; i++) {
       if (values2 == null) { %>
<tr><td><%= esc(values[i]) %></td><td><select name="assign_<%= i %>"><option value="-">-</option><%= options(users, new String[] { assignment.get(values[i]) }) %></select></td></tr>
<%     } else for (int j = 0; j < values2.length; j++) { %>
<tr><td><%= esc(values[i]) %> / <%= esc(values2[j]) %></td><td><select name="assign_<%= i %>_<%= j %>"><option value="-">-</option><%= options(users, new String[] { assignment.get(values[i], values2[j]) }) %></select></td></tr>
<% } } %>
</table>
<input type="submit" value="Save the assignment">
</form>
<h2>Escalation</h2>
<form method="post" action="<%= ctx %>/routing">
<input type="hidden" name="token" value="<%= esc(token) %>">
<input type="hidden" name="project" value="<%= esc(project.getId()) %>">
<input type="hidden" name="field" value="<%= esc(field) %>">
<input type="hidden" name="levels" value="<%= levels %>">
<table border="1">
<% for (int i = 0; i < values.length; i++) {
       for (int k = 0; k < levels; k++) {
           String[] step = escalation.get(values[i], null, k + 1); %>
<tr><td><%= esc(values[i]) %></td><td>level <%= k + 1 %></td>
<td>after <input type="text" size="4" name="delay_<%= i %>_<%= k %>" value="<%= esc(step[0]) %>">
<select name="unit_<%= i %>_<%= k %>"><% for (int u = 0; u < units.length; u++) { %><option<%= selected(units[u].equals(step[1])) %>><%= units[u] %></option><% } %></select></td>
<td>to <select name="escalate_<%= i %>_<%= k %>"><option value="-">-</option><%= options(users, new String[] { step[2] }) %></select></td></tr>
<% } } %>
</table>
<input type="submit" value="Save the escalation">
</form>
<% } %>
<p><a href="<%= ctx %>/admin.jsp">Administration</a></p>
</body>
</html>
