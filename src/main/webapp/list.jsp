<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/include/query-page.jspf" %><%
    // The issue list, the user's start page: the issues of the current query (the one
    // QueryServlet left in the session, else the user's default query), a page of them at a
    // time (parameter start; the query's rows, else 20), sort links (SortingServlet /sorting:
    // page, project, sort), check boxes "<id>:<project>" for the quick actions
    // (QuickActionServlet /quickaction: action, token) and the CSV export (/export?export=1|2).
    // The list is run again unless the page is only sorted (sorted) or paged (start).
    Query query = null;
    IssueList list = null;
    String error = null;
    if (project != null) {
        query = SessionUtil.getQuery(session, pid);
        boolean own = query == null;
        if (own) {
            query = me.getQuery();
            query.doAccessFilter();
            SessionUtil.setQuery(session, pid, query);
        }
        list = SessionUtil.getIssueList(session, pid);
        if (list == null || request.getParameter("sorted") == null && request.getParameter("start") == null) {
            try {
                list = query.list();
                SessionUtil.setIssueList(session, pid, list);
            } catch (Exception e) {
                error = e.getMessage();
                list = null;
            }
        }
        SessionUtil.setReferUrl(session, pid, ctx + "/list.jsp?project=" + url(pid));
    }
    Issue[] issues = list == null || list.getIssues() == null ? new Issue[0] : list.getIssues();
    int rows = query != null && query.getShowNumbers() > 0 ? query.getShowNumbers() : 20;
    int start = 0;
    try {
        start = Integer.parseInt(request.getParameter("start"));
    } catch (Exception e) {
    }
    if (start >= issues.length)
        start = Math.max(0, issues.length - 1) / rows * rows;
    if (start < 0)
        start = 0;
    int end = Math.min(issues.length, start + rows);
    if (list != null) {
        list.setStart(start);
        list.setEnd(end);
    }
    String[] columns = query == null ? new String[0] : query.getShowColumns();
    String sortUrl = ctx + "/sorting?page=list.jsp&project=" + url(pid) + "&sort=";
%><!DOCTYPE html>
<html>
<head>
<title><%= esc(project == null ? "Issues" : project.getName()) %></title>
<link rel="stylesheet" href="<%= ctx %>/<%= esc(me.getTheme().getCss()) %>">
</head>
<body>
<p><img src="<%= ctx %>/<%= esc(me.getTheme().getLogo()) %>" alt="logo"></p>
<h1><%= esc(project == null ? "Issues" : project.getName()) %></h1>
<% if (project != null && project.getAnnouncement() != null) { %><div class="announcement"><%= esc(project.getAnnouncement()) %></div><% } %>
<p><a href="<%= ctx %>/newissue.jsp?project=<%= url(pid) %>">New issue</a>
 | <a href="<%= ctx %>/query.jsp?project=<%= url(pid) %>">Query</a>
 | <a href="<%= ctx %>/queries.jsp?project=<%= url(pid) %>">Saved queries</a>
 | <a href="<%= ctx %>/report.jsp?project=<%= url(pid) %>">Reports</a>
 | <a href="<%= ctx %>/export?export=2&amp;project=<%= url(pid) %>">Export CSV</a></p>
<p><% DynamicField mine = me.getProjectList();
       String[] mineIds = mine == null ? null : mine.getValue();
       String[] mineNames = mine == null ? null : mine.getText();
       for (int i = 0; mineIds != null && i < mineIds.length; i++) { %><a href="<%= ctx %>/login?action=switch&amp;project=<%= url(mineIds[i]) %>"><%= esc(mineNames[i]) %></a> | <% } %>
<a href="<%= ctx %>/prefs.jsp">Preferences</a> | <a href="<%= ctx %>/login?action=logout">Log out</a></p>
<% if (message != null) { %><div class="message"><%= message %></div><% } %>
<% if (error != null) { %><div class="error"><%= esc(error) %></div><% } %>
<% if (project != null) { %>
<form method="post" action="<%= ctx %>/query">
<input type="hidden" name="project" value="<%= esc(pid) %>">
<input type="text" name="search" size="30"> <button type="submit">Find</button>
</form>
<form method="post" action="<%= ctx %>/quickaction" id="issues">
<input type="hidden" name="token" value="<%= esc(token) %>">
<input type="hidden" name="project" value="<%= esc(pid) %>">
<p><%= query.getQueryName() == null ? "" : esc(query.getQueryName()) + ": " %>issues <%= issues.length == 0 ? 0 : start + 1 %>
 to <%= end %> of <%= issues.length %>
<% if (start > 0) { %> | <a href="<%= ctx %>/list.jsp?project=<%= url(pid) %>&amp;start=<%= Math.max(0, start - rows) %>">previous</a><% } %>
<% if (end < issues.length) { %> | <a href="<%= ctx %>/list.jsp?project=<%= url(pid) %>&amp;start=<%= end %>">next</a><% } %></p>
<table border="1" class="list">
<tr><th></th>
<th><a href="<%= sortUrl %>id"><%= esc(label.get("id", pid)) %></a><%= list != null && "id".equals(list.getSortColumn()) ? (list.isDesc() ? " &#9660;" : " &#9650;") : "" %></th>
<% if (query.showOtherProjects()) { %><th><%= esc(label.get("project", pid)) %></th><% } %>
<% for (int c = 0; c < columns.length; c++) { %>
<th><a href="<%= sortUrl %><%= url(columns[c]) %>"><%= esc(label.get(columns[c], pid)) %></a><%= list != null && columns[c].equals(list.getSortColumn()) ? (list.isDesc() ? " &#9660;" : " &#9650;") : "" %></th>
<% } %>
<% if (query.isShowTimesRequested()) { %><th><%= esc(query.getShowTimeStateOne()) %></th><th><%= esc(query.getShowTimeStateTwo()) %></th><% } %>
</tr>
<% for (int i = start; i < end; i++) {
       Issue issue = issues[i];
       String ip = issue.getProjectId(); %>
<tr class="<%= i % 2 == 0 ? "even" : "odd" %>">
<td><input type="checkbox" name="<%= issue.getId() %>:<%= esc(ip) %>"></td>
<td><a href="<%= ctx %>/editissue.jsp?project=<%= url(ip) %>&amp;issue=<%= issue.getId() %>&amp;index=<%= i %>"><%= issue.getId() %></a></td>
<% if (query.showOtherProjects()) { %><td><%= esc(issue.getProject().getName()) %></td><% } %>
<% for (int c = 0; c < columns.length; c++) { %><td><%= issue.getHtml(columns[c], time, issue.getProject(), me) %></td><% } %>
<% if (query.isShowTimesRequested()) { %><td><%= issue.getHtml(query.getTimeColumnOne(), time, issue.getProject(), me) %></td><td><%= issue.getHtml(query.getTimeColumnTwo(), time, issue.getProject(), me) %></td><% } %>
</tr>
<% } %>
</table>
<% if (request.getParameter("requestor") != null) { // an issue form asks for issues to link (IssueServlet event link:<project>:<field>) %>
<input type="hidden" name="requestor" value="<%= esc(request.getParameter("requestor")) %>">
<p><button type="submit" name="action" value="select">Link the checked issues</button></p>
<% } else { %>
<p><select name="action"><option value="assign">assign to me</option><option value="close">close</option><option value="delete">delete</option></select>
<button type="submit">Apply to the checked issues</button></p>
<% } %>
</form>
<form method="post" action="<%= ctx %>/query">
<input type="hidden" name="token" value="<%= esc(token) %>">
<input type="hidden" name="project" value="<%= esc(pid) %>">
<input type="hidden" name="action" value="save">
Save this query as <input type="text" name="name" value="<%= esc(query.getQueryName()) %>">
<label><input type="checkbox" name="default"<%= query.isDefault() ? " checked" : "" %>> my default</label>
<label><input type="checkbox" name="public"<%= query.isPublic() ? " checked" : "" %>> public</label>
<button type="submit">Save</button>
</form>
<% } %>
</body>
</html>
