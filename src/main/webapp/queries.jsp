<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/include/query-page.jspf" %><%
    // The saved queries and reports of the user in the project (with the public ones): run one
    // (QueryServlet/ReportServlet action=run, query=<id>) or remove it (action=remove, token).
    // QueryServlet and ReportServlet send their messages here (?msg) after a save or a removal.
    DynamicField queries = project == null ? null : me.getStoredQuery();
    DynamicField reports = project == null ? null : me.getStoredReport();
    String[] qids = queries == null ? null : queries.getValue();
    String[] rids = reports == null ? null : reports.getValue();
%><!DOCTYPE html>
<html>
<head>
<title>Saved queries</title>
<link rel="stylesheet" href="<%= ctx %>/css/default.css">
</head>
<body>
<h1>Saved queries</h1>
<p><a href="<%= ctx %>/list.jsp?project=<%= url(pid) %>">Issues</a> | <a href="<%= ctx %>/query.jsp?project=<%= url(pid) %>">Query</a>
 | <a href="<%= ctx %>/report.jsp?project=<%= url(pid) %>">Reports</a></p>
<% if (message != null) { %><div class="message"><%= message %></div><% } %>
<h2>Queries</h2>
<table border="1" id="queries">
<% for (int i = 0; qids != null && i < qids.length; i++) { %>
<tr><td><a href="<%= ctx %>/query?action=run&amp;project=<%= url(pid) %>&amp;query=<%= url(qids[i]) %>"><%= esc(queries.getText(qids[i])) %></a></td>
<td><form method="post" action="<%= ctx %>/query"><input type="hidden" name="action" value="remove">
<input type="hidden" name="project" value="<%= esc(pid) %>"><input type="hidden" name="query" value="<%= esc(qids[i]) %>">
<input type="hidden" name="token" value="<%= esc(token) %>"><button type="submit">Remove</button></form></td></tr>
<% } %>
</table>
<h2>Reports</h2>
<table border="1" id="reports">
<% for (int i = 0; rids != null && i < rids.length; i++) { %>
<tr><td><a href="<%= ctx %>/report?action=run&amp;project=<%= url(pid) %>&amp;query=<%= url(rids[i]) %>"><%= esc(reports.getText(rids[i])) %></a></td>
<td><form method="post" action="<%= ctx %>/report"><input type="hidden" name="action" value="remove">
<input type="hidden" name="project" value="<%= esc(pid) %>"><input type="hidden" name="query" value="<%= esc(rids[i]) %>">
<input type="hidden" name="token" value="<%= esc(token) %>"><button type="submit">Remove</button></form></td></tr>
<% } %>
</table>
</body>
</html>
