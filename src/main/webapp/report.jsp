<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/include/query-page.jspf" %><%
    // The report form (ReportServlet, /report): a summary (type 1: a table of field by field2,
    // shown by reportresult.jsp), a distribution (type 2: a bar chart of field) or a trend
    // (type 3: the distribution at five times over the period), over the issues the filters
    // leave. With action=save and a name the report is saved (queries.jsp lists it).
    if (project == null) {
        response.sendRedirect(ctx + "/list.jsp");
        return;
    }
    String[] fields = project.reportFields(roles);
    String[] trail = Schema.TRAIL_FIELDS;
%><!DOCTYPE html>
<html>
<head>
<title>Reports</title>
<link rel="stylesheet" href="<%= ctx %>/css/default.css">
</head>
<body>
<h1>Reports <%= esc(project.getName()) %></h1>
<p><a href="<%= ctx %>/list.jsp?project=<%= url(pid) %>">Issues</a> | <a href="<%= ctx %>/queries.jsp?project=<%= url(pid) %>">Saved reports</a></p>
<% if (message != null) { %><div class="message"><%= message %></div><% } %>
<form method="post" action="<%= ctx %>/report">
<input type="hidden" name="project" value="<%= esc(pid) %>">
<input type="hidden" name="token" value="<%= esc(token) %>">
<table class="form">
<tr><th>Report</th><td><label><input type="radio" name="type" value="1" checked> summary</label>
 <label><input type="radio" name="type" value="2"> distribution chart</label>
 <label><input type="radio" name="type" value="3"> trend chart</label></td></tr>
<tr><th>Field</th><td><select name="field"><%= options(fields, labels(label, fields, pid), null) %></select>
 by <select name="field2"><%= options(fields, labels(label, fields, pid), new Object[] {"state"}) %></select> (summary)</td></tr>
<tr><th>Trend over</th><td><input type="text" name="period" size="4" value="1">
 <select name="unit"><option>days</option><option>weeks</option><option>months</option><option>years</option></select></td></tr>
<% for (int i = 0; i < trail.length; i++) {
       if (!project.isFieldEnabled(trail[i], roles)) continue;
       Field field = project.getField(trail[i]); %>
<tr><th><%= esc(label.get(trail[i], pid)) %></th><td><select name="<%= trail[i] %>" multiple size="3"><%= options(field.getValue(), field.getText(), null) %></select></td></tr>
<% } %>
<tr><th><%= esc(label.get("arrived", pid)) %></th><td><input type="text" name="arrived" size="24" placeholder="yyyy-mm-dd or from,to">
 <select name="arrived_op"><option value="&gt;=">after</option><option value="&lt;=">before</option><option value="between">between</option></select></td></tr>
<tr><th><%= esc(label.get("closed", pid)) %></th><td><input type="text" name="closed" size="24" placeholder="yyyy-mm-dd or from,to">
 <select name="closed_op"><option value="&gt;=">after</option><option value="&lt;=">before</option><option value="between">between</option></select></td></tr>
<tr><th>Chart</th><td>width <input type="text" name="width" size="5"> height <input type="text" name="height" size="5">
 note <input type="text" name="footnote" size="20" value="Total"></td></tr>
</table>
<p><button type="submit">Show</button>
 or save as <input type="text" name="name"> <button type="submit" name="action" value="save">Save</button></p>
</form>
</body>
</html>
<%!
    static String[] labels(Label label, String[] fields, String pid) {
        String[] t = new String[fields == null ? 0 : fields.length];
        for (int i = 0; i < t.length; i++)
            t[i] = label.get(fields[i], pid);
        return t;
    }
%>
