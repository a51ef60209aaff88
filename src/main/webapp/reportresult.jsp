<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/include/query-page.jspf" %><%
    // The summary report ReportServlet left in the session: the count of issues for each value
    // of the field (columns) and of field2 (rows), with the totals; /export?export=3 gives it as CSV.
    Report report = SessionUtil.getReport(session);
    boolean empty = report == null || report.isEmpty();
    Field x = empty ? null : report.getXField();
    Field y = empty ? null : report.getYField();
    String[] xv = x == null ? new String[0] : x.getValue();
    String[] yv = y == null ? new String[0] : y.getValue();
%><!DOCTYPE html>
<html>
<head>
<title>Summary report</title>
<link rel="stylesheet" href="<%= ctx %>/css/default.css">
</head>
<body>
<h1>Summary report <%= empty ? "" : esc(report.getProjectNames()) %></h1>
<p><a href="<%= ctx %>/report.jsp?project=<%= url(pid) %>">Reports</a> | <a href="<%= ctx %>/export?export=3&amp;project=<%= url(pid) %>">Export CSV</a></p>
<% if (empty) { %><p>No issues match the report.</p><% } else { %>
<table border="1" id="summary">
<tr><th><%= esc(label.get(report.getYName(), pid)) %> / <%= esc(label.get(report.getXName(), pid)) %></th>
<% for (int i = 0; i < xv.length; i++) { %><th><%= esc(x.getText(xv[i])) %></th><% } %><th>Total</th></tr>
<% int[] sums = new int[xv.length + 1];
   for (int j = 0; j < yv.length; j++) {
       int row = 0; %>
<tr><th><%= esc(y.getText(yv[j])) %></th>
<% for (int i = 0; i < xv.length; i++) {
       int n = report.getCount(xv[i], yv[j]);
       row += n; sums[i] += n; sums[xv.length] += n; %><td><%= n %></td><% } %><td><%= row %></td></tr>
<% } %>
<tr><th>Total</th><% for (int i = 0; i <= xv.length; i++) { %><td><%= sums[i] %></td><% } %></tr>
</table>
<% } %>
</body>
</html>
