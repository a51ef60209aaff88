<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.AppContext,com.normenix.servlet.SingleSignOn" %><%@ include file="/include/account.jspf" %><%
    // The login page (LoginServlet, /login). When the single sign-on provider (setting
    // sso.provider) knows the user, the user is logged in without the form; never on a page
    // that shows a message (msg), so that a refused sign-on does not loop.
    if (request.getParameter("msg") == null && SingleSignOn.isUserAuthenticated(request)) {
        response.sendRedirect(ctx + "/login");
        return;
    }
    // where to go after the login (url), and the project to open
    String url = request.getParameter("url");
    String project = request.getParameter("project");
%><!DOCTYPE html>
<html>
<head>
<title>Normenix: log in</title>
<link rel="stylesheet" href="<%= ctx %>/css/default.css">
</head>
<body>
<h1>Log in</h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<form method="post" action="<%= ctx %>/login" id="login">
<input type="hidden" name="token" value="<%= SessionUtil.getToken(session) %>">
<input type="hidden" name="timezone" value="">
<% if (url != null) { %><input type="hidden" name="url" value="<%= esc(url) %>"><% } %>
<% if (project != null) { %><input type="hidden" name="project" value="<%= esc(project) %>"><% } %>
<table>
<tr><td>User name</td><td><input type="text" name="username" maxlength="100" autofocus></td></tr>
<tr><td>Password</td><td><input type="password" name="password" autocomplete="current-password"></td></tr>
<tr><td></td><td><%= languageField(SessionUtil.getLanguage(session)) %></td></tr>
</table>
<button type="submit">Log in</button>
</form>
<script>
// the browser's offset from UTC in minutes, east positive (LoginServlet: DateTime)
document.getElementById("login").timezone.value = -new Date().getTimezoneOffset();
</script>
<p>
<% if (AppContext.getEnableForgotPassword()) { %><a href="<%= ctx %>/password.jsp">Forgot your password?</a><% } %>
<% if (AppContext.getEnableNewUserRegister()) { %> | <a href="<%= ctx %>/register.jsp<%= project == null ? "" : "?project=" + esc(java.net.URLEncoder.encode(project, "UTF-8")) %>">Register</a><% } %>
</p>
</body>
</html>
