<%@ page contentType="text/html; charset=UTF-8" %><%
    // The one page for a message or an error: the servlets forward here
    // with the text (which may hold a link) in the request attribute "message".
    Object message = request.getAttribute("message");
%><!DOCTYPE html>
<html>
<head>
<title>Normenix</title>
</head>
<body>
<div class="message"><%= message == null ? "" : message %></div>
<p><a href="<%= request.getContextPath() %>/login.jsp">Log in</a></p>
</body>
</html>
