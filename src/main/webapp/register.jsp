<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.AppContext,com.normenix.util.MessageCode" %><%@ include file="/include/account.jspf" %><%
    // Registration of a new user (RegisterServlet, /register), when the setting self.register
    // allows it. The page parameter project names the project the user comes from. The field
    // website is a trap for robots: people leave it empty.
    String project = request.getParameter("project");
    if (project != null && project.length() > 0)
        com.normenix.bean.Project.getInstance(project, false); // RegisterServlet finds it in memory
%><!DOCTYPE html>
<html>
<head>
<title>Normenix: register</title>
<link rel="stylesheet" href="<%= ctx %>/css/default.css">
</head>
<body>
<h1>Register</h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<% if (!AppContext.getEnableNewUserRegister()) { %>
<div class="message"><%= esc(MessageCode.get("register.disabled", SessionUtil.getLanguage(session))) %></div>
<% } else { %>
<% if (AppContext.getEnableCaptcha()) { %><img src="<%= ctx %>/register?mode=set" alt="" width="1" height="1"><% } %>
<form method="post" action="<%= ctx %>/register">
<input type="hidden" name="token" value="<%= SessionUtil.getToken(session) %>">
<%= languageField(SessionUtil.getLanguage(session)) %>
<% if (project != null) { %><input type="hidden" name="project" value="<%= esc(project) %>"><% } %>
<table>
<tr><td>User name</td><td><input type="text" name="username" maxlength="100"></td></tr>
<tr><td>Password</td><td><input type="password" name="password" autocomplete="new-password"></td></tr>
<tr><td>Full name</td><td><input type="text" name="fullname" maxlength="100"></td></tr>
<tr><td>E-mail</td><td><input type="text" name="email" maxlength="255"></td></tr>
<tr style="display:none"><td>Website</td><td><input type="text" name="website" value="" tabindex="-1" autocomplete="off"></td></tr>
</table>
<button type="submit">Register</button>
</form>
<% } %>
<p><a href="<%= ctx %>/login.jsp">Log in</a></p>
</body>
</html>
