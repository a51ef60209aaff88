<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.Group,com.normenix.bean.Person,com.normenix.bean.SystemAdmin,com.normenix.servlet.SessionUtil,java.util.Iterator" %><%!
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
    // The groups (GroupServlet, /group): the form sends every group as one line
    // "name" or "name, type" (type guest, group or guest_group); a cleared line deletes
    // the group, a changed one renames it, the empty line at the end adds one.
    Person me = SessionUtil.getPerson(session);
    if (me == null || !me.isAdmin() || !(me.getAdmin() instanceof SystemAdmin)) {
        response.sendRedirect(request.getContextPath() + "/login.jsp");
        return;
    }
    String message = SessionUtil.getMessage(session, request);
%><!DOCTYPE html>
<html>
<head>
<title>Groups</title>
</head>
<body>
<h1>Groups</h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<p><a href="<%= request.getContextPath() %>/users.jsp">Users</a> |
<a href="<%= request.getContextPath() %>/admin.jsp">Administration</a></p>
<form method="post" action="<%= request.getContextPath() %>/group">
<input type="hidden" name="token" value="<%= SessionUtil.getToken(session) %>">
<p>The group <%= esc(Group.ADMIN) %> is always there. Types: <%= Group.TYPE_GUEST %>,
<%= Group.TYPE_GROUP %>, <%= Group.TYPE_GUEST_GROUP %> (written after a comma).</p>
<% for (Iterator it = Group.getInstance().getAllGroupsWithType().iterator(); it.hasNext(); ) {
       String line = (String) it.next();
       if (Group.isAdmin(line)) continue; %>
<input type="text" name="group" size="40" value="<%= esc(line) %>"><br>
<% } %>
<input type="text" name="group" size="40" value=""> (new group)<br>
<button type="submit">Save</button>
</form>
</body>
</html>
