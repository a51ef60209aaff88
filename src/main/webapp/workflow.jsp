<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.Group,com.normenix.bean.Schema,com.normenix.bean.Workflow,com.normenix.util.HtmlParser" %><%@ include file="/include/project-page.jspf" %><%
    // The workflow of a project (WorkflowServlet, /workflow). For each state S (N = HtmlParser.jsName(S)):
    // next_N = the states that may follow S; assign_N = who becomes responsible when an issue enters S
    // ("-" = nobody is set); role_N = the groups whose members may be made responsible in S.
    // For each group G: group_G = the states its members may set. close_responsible, close_originator:
    // only the responsible / the original author may close.
    if (me == null || me.getAdmin() == null) {
        response.sendRedirect(ctx + "/login.jsp");
        return;
    }
    if (project == null) {
        response.sendRedirect(ctx + "/admin.jsp");
        return;
    }
    Workflow wf = project.getWorkflow();
    String[] states = project.getField(Schema.STATE).getValue();
    String[] groups = Group.getInstance().codes();
    String[] specials = { "originator", "original_responsible", "previous_responsible", "assignment", "nobody" };
    Field users = project.getAccess().getResponsibles();
    String[] userList = users == null ? null : users.getValue();
%><!DOCTYPE html>
<html>
<head>
<title>Workflow</title>
</head>
<body>
<h1>Workflow of <%= esc(project.getName()) %></h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<form method="post" action="<%= ctx %>/workflow">
<input type="hidden" name="token" value="<%= esc(token) %>">
<input type="hidden" name="project" value="<%= esc(project.getId()) %>">
<table border="1">
<tr><th>State</th><th>May be followed by</th><th>Responsible on entry</th><th>Groups that may be responsible</th></tr>
<% for (int s = 0; states != null && s < states.length; s++) {
       String n = HtmlParser.jsName(states[s]);
       String[] next = (String[]) wf.get(states[s], 1);
       String assign = (String) wf.get(states[s], 2);
       String[] roles = (String[]) wf.get(states[s], 4); %>
<tr><td><%= esc(states[s]) %></td>
<td><% for (int t = 0; t < states.length; t++) { %><label><input type="checkbox" name="next_<%= esc(n) %>" value="<%= esc(states[t]) %>"<%= checked(has(next, states[t])) %>><%= esc(states[t]) %></label> <% } %></td>
<td><select name="assign_<%= esc(n) %>"><option value="-">-</option>
<% for (int u = 0; u < specials.length; u++) { %><option value="<%= specials[u] %>"<%= selected(specials[u].equals(assign)) %>>(<%= specials[u] %>)</option><% } %>
<% for (int u = 0; userList != null && u < userList.length; u++) { %><option value="<%= esc(userList[u]) %>"<%= selected(userList[u].equals(assign)) %>><%= esc(userList[u]) %></option><% } %>
</select></td>
<td><% for (int g = 0; g < groups.length; g++) { %><label><input type="checkbox" name="role_<%= esc(n) %>" value="<%= esc(groups[g]) %>"<%= checked(has(roles, groups[g])) %>><%= esc(groups[g]) %></label> <% } %></td></tr>
<% } %>
</table>
<h2>States each group may set</h2>
<table border="1">
<% for (int g = 0; g < groups.length; g++) {
       String[] allowed = (String[]) wf.get(groups[g], 3); %>
<tr><td><%= esc(groups[g]) %></td>
<td><% for (int t = 0; states != null && t < states.length; t++) { %><label><input type="checkbox" name="group_<%= esc(HtmlParser.jsName(groups[g])) %>" value="<%= esc(states[t]) %>"<%= checked(has(allowed, states[t])) %>><%= esc(states[t]) %></label> <% } %></td></tr>
<% } %>
</table>
<p><label><input type="checkbox" name="close_responsible" value="on"<%= checked(wf.isCloseAllowedOnlyByResponsible()) %>> Only the responsible may close</label><br>
<label><input type="checkbox" name="close_originator" value="on"<%= checked(wf.isCloseAllowedOnlyByOriginalAuthor()) %>> Only the original author may close</label></p>
<input type="submit" value="Save">
</form>
<p><a href="<%= ctx %>/admin.jsp">Administration</a></p>
</body>
</html>
