<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.Group,com.normenix.bean.Person,com.normenix.bean.Persons,com.normenix.bean.SystemAdmin,com.normenix.servlet.SessionUtil,com.normenix.util.URIParameterEncoder" %><%!
    // text for an HTML attribute or element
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
%><%
    // The users (UserServlet, /user): the list, and the form to add a user or edit the one
    // of the parameter "user". Only the administrator sees it.
    Person me = SessionUtil.getPerson(session);
    if (me == null || !me.isAdmin() || !(me.getAdmin() instanceof SystemAdmin)) {
        response.sendRedirect(request.getContextPath() + "/login.jsp");
        return;
    }
    SystemAdmin admin = (SystemAdmin) me.getAdmin();
    String token = SessionUtil.getToken(session);
    String message = SessionUtil.getMessage(session, request);
    String user = request.getParameter("user"); // the user name, Base64 (URIParameterEncoder)
    if (user != null)
        user = URIParameterEncoder.decode(user, "UTF-8");
    Person edited = (user == null || user.trim().length() == 0) ? null : admin.getPerson(user.trim());
    if (edited != null && edited.getId() == 0)
        edited = null;
    Persons persons = Persons.getInstance();
    String[] usernames = admin.getUsers().getValue();
    String[] groups = Group.getInstance().codes();
    String url = request.getContextPath() + "/user";
%><!DOCTYPE html>
<html>
<head>
<title>Users</title>
</head>
<body>
<h1>Users</h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<p><a href="<%= url %>?action=reload">Reload the users</a> |
<a href="<%= url %>?action=active">Active users</a> |
<a href="<%= request.getContextPath() %>/groups.jsp">Groups</a> |
<a href="<%= request.getContextPath() %>/admin.jsp">Administration</a></p>
<table border="1">
<tr><th>User</th><th>Name</th><th>Group</th><th>E-mail</th><th>Status</th><th></th></tr>
<% for (int i = 0; usernames != null && i < usernames.length; i++) {
       Person p = persons.getPersonWithDeactivated(usernames[i]);
       if (p == null) continue;
       boolean active = p.isActive(); %>
<tr>
<td><a href="?user=<%= URIParameterEncoder.encode(usernames[i], "UTF-8") %>"><%= esc(usernames[i]) %></a></td>
<td><%= esc(p.getFullname()) %></td>
<td><%= esc(p.getGroup()) %></td>
<td><%= esc(p.getEmail()) %></td>
<td><%= active ? "active" : "deactivated" %></td>
<td><% String[] actions = { active ? "deactivate" : "activate", "unlock", "delete" };
       for (int a = 0; a < actions.length; a++) { %><form method="post" action="<%= url %>" style="display:inline">
<input type="hidden" name="token" value="<%= token %>">
<input type="hidden" name="username" value="<%= esc(usernames[i]) %>">
<button type="submit" name="action" value="<%= actions[a] %>"><%= actions[a] %></button>
</form><% } %></td>
</tr>
<% } %>
</table>

<h2><%= edited == null ? "Add a user" : "Edit the user " + esc(edited.getUsername()) %></h2>
<form method="post" action="<%= url %>">
<input type="hidden" name="token" value="<%= token %>">
<input type="hidden" name="action" value="save">
<table>
<tr><td>User name</td><td><% if (edited == null) { %><input type="text" name="username" maxlength="100"><% } else { %><input type="hidden" name="username" value="<%= esc(edited.getUsername()) %>"><%= esc(edited.getUsername()) %><% } %></td></tr>
<tr><td>Full name</td><td><input type="text" name="fullname" maxlength="100" value="<%= edited == null ? "" : esc(edited.getFullname()) %>"></td></tr>
<tr><td>E-mail</td><td><input type="text" name="email" maxlength="255" value="<%= edited == null ? "" : esc(edited.getEmail()) %>">
<label><input type="checkbox" name="alias" value="true"<%= edited != null && edited.isAlias() ? " checked" : "" %>> alias (no e-mail)</label></td></tr>
<tr><td>Group</td><td><select name="group">
<% String current = edited == null ? Group.GUEST : edited.getGroup();
   for (int i = 0; i < groups.length; i++) { %><option<%= groups[i].equals(current) ? " selected" : "" %>><%= esc(groups[i]) %></option>
<% } %></select></td></tr>
<tr><td>External id</td><td><input type="text" name="euid" maxlength="100" value="<%= edited == null ? "" : esc(edited.getEuid()) %>"></td></tr>
<tr><td>Password</td><td><input type="password" name="password" autocomplete="new-password"> (empty: <%= edited == null ? "a generated one" : "unchanged" %>)</td></tr>
</table>
<button type="submit">Save</button>
<% if (edited != null) { %><a href="?">New user</a><% } %>
</form>
</body>
</html>
