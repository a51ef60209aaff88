<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.ProjectTheme" %><%@ include file="/include/project-page.jspf" %><%
    // The theme of a project (ProjectThemeServlet, /projecttheme): "logo" and "css" (the form that
    // sends "css" sets the theme), or "announcement" (the text shown on the project's pages).
    if (me == null || me.getAdmin() == null) {
        response.sendRedirect(ctx + "/login.jsp");
        return;
    }
    if (project == null) { // the servlet's message (no project given) goes on to the admin page
        response.sendRedirect(ctx + "/admin.jsp" + (message == null ? "" : "?" + SessionUtil.setMessage(session, message)));
        return;
    }
    ProjectTheme theme = project.getTheme();
%><!DOCTYPE html>
<html>
<head>
<title>Project theme</title>
<link rel="stylesheet" href="<%= ctx %>/<%= esc(theme.getCss()) %>">
</head>
<body>
<p><img src="<%= ctx %>/<%= esc(theme.getLogo()) %>" alt="logo"></p>
<h1>Theme of <%= esc(project.getName()) %></h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<% if (project.getAnnouncement() != null) { %><div class="announcement"><%= esc(project.getAnnouncement()) %></div><% } %>
<form method="post" action="<%= ctx %>/projecttheme">
<input type="hidden" name="token" value="<%= esc(token) %>">
<input type="hidden" name="project" value="<%= esc(project.getId()) %>">
<p>Logo <input type="text" name="logo" size="40" value="<%= esc(theme.getLogo()) %>"></p>
<p>Style sheet <input type="text" name="css" size="40" value="<%= esc(theme.getCss()) %>"></p>
<input type="submit" value="Save the theme">
</form>
<form method="post" action="<%= ctx %>/projecttheme">
<input type="hidden" name="token" value="<%= esc(token) %>">
<input type="hidden" name="project" value="<%= esc(project.getId()) %>">
<p>Announcement<br><textarea name="announcement" rows="4" cols="70"><%= esc(project.getAnnouncement()) %></textarea></p>
<input type="submit" value="Save the announcement">
</form>
<p><a href="<%= ctx %>/admin.jsp">Administration</a></p>
</body>
</html>
