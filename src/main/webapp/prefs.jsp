<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.Person,com.normenix.util.DynamicField" %><%@ include file="/include/account.jspf" %><%
    // The user's preferences and the change of password (PrefsServlet, /prefs). The
    // administrator has no projects: no default project and no browse mode. Both forms carry
    // the fields PrefsServlet would otherwise clear (browse mode, external id, signature).
    Person me = SessionUtil.getPerson(session);
    if (me == null) {
        response.sendRedirect(ctx + "/login.jsp");
        return;
    }
    boolean admin = me.isAdmin();
    String token = SessionUtil.getToken(session);
    String mode = me.getBrowseMode() == null ? "" : me.getBrowseMode();
    String[][] modes = { { "", "back to the list" }, { "1", "after a quick action, the next issue" },
                         { "2", "after saving, the issue again" }, { "12", "both" } };
%><!DOCTYPE html>
<html>
<head>
<title>Normenix: preferences</title>
<link rel="stylesheet" href="<%= ctx %>/css/default.css">
</head>
<body>
<h1>Preferences of <%= esc(me.getUsername()) %></h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<% if (!admin && !me.isPrefsAllowed()) { %>
<p>Guests cannot change their preferences.</p>
<% } else { %>
<form method="post" action="<%= ctx %>/prefs" id="prefs">
<input type="hidden" name="token" value="<%= token %>">
<table>
<tr><td>Full name</td><td><input type="text" name="fullname" maxlength="100" value="<%= esc(me.getFullname()) %>"></td></tr>
<tr><td>E-mail</td><td><input type="text" name="email" maxlength="255" value="<%= esc(me.getEmail()) %>"></td></tr>
<tr><td>External id</td><td><input type="text" name="euid" maxlength="100" value="<%= esc(me.getEuid()) %>"></td></tr>
<% if (!admin) {
       DynamicField projects = me.getProjectList();
       String[] v = projects == null ? null : projects.getValue();
       String[] t = projects == null ? null : projects.getText(); %>
<tr><td>Default project</td><td><select name="default_project">
<% for (int i = 0; v != null && i < v.length; i++) { %><option value="<%= esc(v[i]) %>"<%= v[i].equals(me.getDefaultProjectId()) ? " selected" : "" %>><%= esc(t[i]) %></option>
<% } %></select></td></tr>
<tr><td>After an action</td><td><select name="mode">
<% for (int i = 0; i < modes.length; i++) { %><option value="<%= modes[i][0] %>"<%= modes[i][0].equals(mode) ? " selected" : "" %>><%= modes[i][1] %></option>
<% } %></select></td></tr>
<% } %>
<tr><td>Signature</td><td><textarea name="signature" rows="4" cols="60"><%= esc(me.getSignature()) %></textarea></td></tr>
</table>
<button type="submit">Save</button>
</form>

<h2>Change the password</h2>
<form method="post" action="<%= ctx %>/prefs" id="password">
<input type="hidden" name="token" value="<%= token %>">
<input type="hidden" name="euid" value="<%= esc(me.getEuid()) %>">
<% if (!admin) { %><input type="hidden" name="mode" value="<%= esc(mode) %>"><% } %>
<input type="hidden" name="signature" value="<%= esc(me.getSignature()) %>">
<table>
<tr><td>Old password</td><td><input type="password" name="oldpassword" autocomplete="current-password"></td></tr>
<tr><td>New password</td><td><input type="password" name="password" autocomplete="new-password"></td></tr>
</table>
<button type="submit">Change the password</button>
</form>
<% } %>
<p><a href="<%= ctx %><%= admin ? "/admin.jsp" : "/list.jsp" %>">Back</a> | <a href="<%= ctx %>/login?action=logout">Log out</a></p>
</body>
</html>
