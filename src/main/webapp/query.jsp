<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/include/query-page.jspf" %><%!
    // a date filter: an absolute date or range ("d1,d2"), or a time back from now
    static String dateFilter(String f) {
        return "<input type=\"text\" name=\"" + f + "\" size=\"24\" placeholder=\"yyyy-mm-dd or from,to\"> "
            + "<select name=\"" + f + "_op\"><option value=\"&gt;=\">after</option><option value=\"&lt;=\">before</option>"
            + "<option value=\"between\">between</option></select> or the last "
            + "<input type=\"text\" name=\"" + f + "_count\" size=\"4\"> "
            + "<select name=\"" + f + "_unit\"><option>days</option><option>weeks</option><option>hours</option>"
            + "<option>minutes</option></select><input type=\"hidden\" name=\"" + f + "_hour\" value=\"0\">";
    }
    // a menu filter: values, "not" and how it joins the other filters
    static String menuFilter(String f, String[] values, String[] texts) {
        return "<select name=\"" + f + "\" multiple size=\"4\">" + options(values, texts, null) + "</select> "
            + "<label><input type=\"checkbox\" name=\"" + f + "_not\"> not</label> "
            + "<select name=\"" + f + "_join\"><option>and</option><option>or</option></select>";
    }
%><%
    // The query form: a filter for each field the user may see, as QueryServlet (/query,
    // action=query) reads them, and what the list shows (columns, sort, rows, times).
    if (project == null) {
        response.sendRedirect(ctx + "/list.jsp");
        return;
    }
    String[] fields = project.getFields();
    Field authors = project.getAccess().getAuthors(true);
    Field responsibles = project.getAccess().getResponsibles();
    String[] columns = project.columnFields(roles);
    String[] headings = new String[columns.length];
    for (int i = 0; i < columns.length; i++)
        headings[i] = label.get(columns[i], pid);
    String[] states = project.getStates();
%><!DOCTYPE html>
<html>
<head>
<title>Query</title>
<link rel="stylesheet" href="<%= ctx %>/css/default.css">
</head>
<body>
<h1>Query <%= esc(project.getName()) %></h1>
<p><a href="<%= ctx %>/list.jsp?project=<%= url(pid) %>">Issues</a> | <a href="<%= ctx %>/queries.jsp?project=<%= url(pid) %>">Saved queries</a></p>
<% if (message != null) { %><div class="message"><%= message %></div><% } %>
<form method="post" action="<%= ctx %>/query">
<input type="hidden" name="action" value="query">
<input type="hidden" name="project" value="<%= esc(pid) %>">
<table class="form">
<tr><th><%= esc(label.get("id", pid)) %></th><td><input type="text" name="id" size="20"></td></tr>
<tr><th><%= esc(label.get("synopsis", pid)) %></th><td><input type="text" name="synopsis" size="40"></td></tr>
<tr><th><%= esc(label.get("detail", pid)) %></th><td><input type="text" name="detail" size="40"></td></tr>
<tr><th><%= esc(label.get("cc", pid)) %></th><td><input type="text" name="cc" size="40"></td></tr>
<tr><th><%= esc(label.get("originator", pid)) %></th><td><%= menuFilter("originator", authors.getValue(), authors.getText()) %></td></tr>
<% if (project.getEnableOriginalAuthorGroup()) { %>
<tr><th><%= esc(label.get("originator_group", pid)) %></th><td><select name="originator_group" multiple size="4"><%= options(Group.getInstance().codes(), null, null) %></select></td></tr>
<% } %>
<tr><th><%= esc(label.get("responsible", pid)) %></th><td><%= menuFilter("responsible", responsibles.getValue(), responsibles.getText()) %></td></tr>
<% for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++) {
       String f = Schema.TRAIL_FIELDS[i];
       if (!project.isFieldEnabled(f, roles)) continue;
       Field field = project.getField(f); %>
<tr><th><%= esc(label.get(f, pid)) %></th><td><%= menuFilter(f, field.getValue(), field.getText()) %></td></tr>
<% } %>
<% for (int i = 0; i < fields.length; i++) {
       String f = fields[i];
       if (!FieldID.isCustomField(f) || !project.isFieldEnabled(f, roles)) continue;
       Field field = project.getField(f);
       String input;
       if (field.isDateField())
           input = dateFilter(f);
       else if (field.isMultiSelectField())
           input = "<select name=\"" + f + "\" multiple size=\"4\">" + options(field.getValue(), field.getText(), null) + "</select>";
       else if (field.isMenuField() && field.getValue() != null && field.getValue().length > 1)
           input = menuFilter(f, field.getValue(), field.getText());
       else if (field.isNumberField())
           input = "<input type=\"text\" name=\"" + f + "\" size=\"20\" placeholder=\"&gt;=1 &amp; &lt;=9\">";
       else if (field.isObjectField())
           input = "<input type=\"text\" name=\"" + f + "\" size=\"10\" placeholder=\"linked id\">";
       else
           input = "<input type=\"text\" name=\"" + f + "\" size=\"40\"><input type=\"hidden\" name=\"" + f + "_text\" value=\"1\">"; %>
<tr><th><%= esc(label.get(f, pid)) %></th><td><%= input %></td></tr>
<% } %>
<tr><th><%= esc(label.get("arrived", pid)) %></th><td><%= dateFilter("arrived") %></td></tr>
<tr><th><%= esc(label.get("modified", pid)) %></th><td><%= dateFilter("modified") %></td></tr>
<tr><th><%= esc(label.get("closed", pid)) %></th><td><%= dateFilter("closed") %></td></tr>
<tr><th>Leave out closed issues</th><td><input type="checkbox" name="ignore_closed" checked></td></tr>
<tr><th>Columns</th><td><select name="columns" multiple size="6"><%= options(columns, headings, me.getQuery().getShowColumns()) %></select></td></tr>
<tr><th>Sort by</th><td><select name="sort"><option value="id"><%= esc(label.get("id", pid)) %></option><%= options(columns, headings, null) %></select>
 <select name="order"><option value="d">descending</option><option value="a">ascending</option></select>
 then <select name="sort2"><option value=""></option><%= options(columns, headings, null) %></select>
 <select name="order2"><option value="a">ascending</option><option value="d">descending</option></select></td></tr>
<tr><th>Issues a page</th><td><input type="text" name="rows" size="4" value="20"></td></tr>
<tr><th>Full text</th><td><input type="checkbox" name="fulltext" value="Y"></td></tr>
<tr><th>Times entering</th><td><select name="state1"><option value="">--</option><%= options(states, null, null) %></select>
 and <select name="state2"><option value="">--</option><%= options(states, null, null) %></select></td></tr>
<% DynamicField others = me.getProjectList();
   if (others != null && others.getValue() != null && others.getValue().length > 1) { %>
<tr><th>Projects</th><td><select name="projects" multiple size="4"><%= options(others.getValue(), others.getText(), new Object[] {pid}) %></select></td></tr>
<% } %>
</table>
<p><button type="submit">Find</button></p>
</form>
</body>
</html>
