<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.AppContext,com.normenix.util.MessageCode" %><%@ include file="/include/account.jspf" %><%
    // Forgotten password (PasswordServlet, /password): a new password goes by mail to the
    // address of the account, given by the user name or by the address.
%><!DOCTYPE html>
<html>
<head>
<title>Normenix: forgotten password</title>
<link rel="stylesheet" href="<%= ctx %>/css/default.css">
</head>
<body>
<h1>Forgotten password</h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<% if (!AppContext.getEnableForgotPassword()) { %>
<div class="message"><%= esc(MessageCode.get("password.forgot.disabled", SessionUtil.getLanguage(session))) %></div>
<% } else { %>
<form method="post" action="<%= ctx %>/password">
<input type="hidden" name="token" value="<%= SessionUtil.getToken(session) %>">
<%= languageField(SessionUtil.getLanguage(session)) %>
<table>
<tr><td>User name</td><td><input type="text" name="username" maxlength="100"></td></tr>
<tr><td>or e-mail address</td><td><input type="text" name="email" maxlength="255"></td></tr>
</table>
<button type="submit">Send me a new password</button>
</form>
<% } %>
<p><a href="<%= ctx %>/login.jsp">Log in</a></p>
</body>
</html>
