<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.Access,com.normenix.bean.Admin,com.normenix.bean.Group,com.normenix.bean.Person,com.normenix.bean.Project,com.normenix.servlet.SessionUtil,com.normenix.util.Field,java.util.Iterator,java.util.Set" %><%!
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
    static String checked(Set set, String group) {
        return set != null && set.contains(group) ? " checked" : "";
    }
%><%
    // The permissions of a project (PermissionServlet, /permission): its access (who may view,
    // submit, edit ... as Access names the codes) and, for each controlled field or action,
    // the groups denied it (parameter F) and the groups that may only read it (F_readonly).
    Person me = SessionUtil.getPerson(session);
    Admin admin = me == null ? null : me.getAdmin();
    if (admin == null) {
        response.sendRedirect(request.getContextPath() + "/login.jsp");
        return;
    }
    String message = SessionUtil.getMessage(session, request);
    String projectId = request.getParameter("project");
    Project project = (projectId == null || projectId.length() == 0) ? null : Project.getInstance(projectId);
    if (project != null && !project.isPersisted())
        project = null;
%><!DOCTYPE html>
<html>
<head>
<title>Permissions</title>
</head>
<body>
<h1>Permissions<%= project == null ? "" : " of " + esc(project.getName()) %></h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<p><a href="<%= request.getContextPath() %>/admin.jsp">Administration</a></p>
<% if (project == null) {
       Field projects = admin.getProjects();
       String[] ids = projects == null ? null : projects.getValue(); %>
<ul>
<% for (int i = 0; ids != null && i < ids.length; i++) { %><li><a href="?project=<%= esc(ids[i]) %>"><%= esc(admin.getProjectDisplay(ids[i])) %></a></li>
<% } %></ul>
<% } else {
       Access access = project.getAccess();
       String[] groups = Group.getInstance().codes();
       String[] fields = project.controlledFields(); %>
<h2>Access</h2>
<table border="1">
<tr><th>User or group</th><th>Access</th><th>Roles</th></tr>
<% for (Iterator it = access.getAllUsernames().iterator(); it.hasNext(); ) {
       String u = (String) it.next();
       Set roles = access.getRole(u); %>
<tr><td><%= esc(u) %></td><td><%= esc(access.getCodeOfUser(u)) %></td><td><%= roles == null ? "" : esc(roles.toString()) %></td></tr>
<% }
   for (Iterator it = access.getStandaloneGroups().iterator(); it.hasNext(); ) {
       String g = (String) it.next(); %>
<tr><td>[<%= esc(g) %>]</td><td><%= esc(access.getAccessCodeOfGroup(g)) %></td><td></td></tr>
<% } %>
</table>
<p>Codes: <%= Access.CODE_VIEW %>, <%= Access.CODE_SUBMIT %>, <%= Access.CODE_EDIT_OWN %>,
<%= Access.CODE_EDIT_ASSIGNED %>, <%= Access.CODE_EDIT_BOTH %>, <%= Access.CODE_EDIT %>, <%= Access.CODE_CHANGE %>.</p>

<h2>Fields and actions</h2>
<form method="post" action="<%= request.getContextPath() %>/permission">
<input type="hidden" name="token" value="<%= SessionUtil.getToken(session) %>">
<input type="hidden" name="project" value="<%= esc(project.getId()) %>">
<table border="1">
<tr><th>Field</th><th>Denied to</th><th>Read only for</th></tr>
<% for (int f = 0; fields != null && f < fields.length; f++) {
       String name = fields[f];
       Set denied = project.getDeniedGroupsByField(name);
       Set readOnly = project.getReadOnlyGroupsByField(name); %>
<tr><td><%= esc(project.getField(name).getLabel()) %> (<%= esc(name) %>)</td>
<td><% for (int g = 0; g < groups.length; g++) { %><label><input type="checkbox" name="<%= esc(name) %>" value="<%= esc(groups[g]) %>"<%= checked(denied, groups[g]) %>><%= esc(groups[g]) %></label> <% } %></td>
<td><% for (int g = 0; g < groups.length; g++) { %><label><input type="checkbox" name="<%= esc(name) %>_readonly" value="<%= esc(groups[g]) %>"<%= checked(readOnly, groups[g]) %>><%= esc(groups[g]) %></label> <% } %></td></tr>
<% } %>
</table>
<button type="submit">Save</button>
</form>
<% } %>
</body>
</html>
