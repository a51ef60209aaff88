<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.*, com.normenix.servlet.*, com.normenix.util.*" %><%
    // The attachments of an issue form (UploadServlet, /upload): upload a file (field "file"),
    // remove files (action=delete, name=<file>...), keep them (action=ok) or drop the new ones
    // (action=cancel); the last two go back to the form. Parameters: form, msg.
    Person user = SessionUtil.getPerson(session);
    if (user == null) {
        response.sendRedirect(request.getContextPath() + "/login.jsp");
        return;
    }
    String message = SessionUtil.getMessage(session, request);
    String formId = request.getParameter("form");
    IssueForm form = formId == null ? null : SessionUtil.getIssueForm(session, formId);
    Attachment attachment = form == null ? null : form.getAttachment();
    String[] files = attachment == null ? null : attachment.getAllFilenames();
    Label label = Label.getInstance(SessionUtil.getLanguage(session));
    String upload = request.getContextPath() + "/upload?form=" + (form == null ? "" : form.getId());
%><!DOCTYPE html>
<html>
<head>
<title><%= label.get("attachment") %></title>
</head>
<body>
<h1><%= label.get("attachment") %></h1>
<% if (message != null) { %><div class="message"><%= message %></div><% } %>
<% if (form != null) { %>
<form method="post" action="<%= upload %>" enctype="multipart/form-data">
<input type="file" name="file"> <button type="submit"><%= label.get("upload") %></button>
</form>
<% if ("true".equals(application.getAttribute("screenshot"))) { // licensed edition with /applet/capture.jar %>
<applet code="Capture.class" archive="<%= request.getContextPath() %>/applet/capture.jar" width="160" height="30">
<param name="url" value="<%= request.getContextPath() %>/screencapture">
<param name="form" value="<%= form.getId() %>">
<param name="token" value="<%= SessionUtil.getToken(session) %>">
</applet>
<% } %>
<form method="post" action="<%= upload %>">
<ul>
<% for (int i = 0; files != null && i < files.length; i++) { %>
<li><label><input type="checkbox" name="name" value="<%= HtmlParser.escapeQuotation(HtmlParser.escapeTag(files[i])) %>"> <%= HtmlParser.escapeTag(files[i]) %></label></li>
<% } %>
</ul>
<button type="submit" name="action" value="delete"><%= label.get("remove") %></button>
<button type="submit" name="action" value="ok"><%= label.get("ok") %></button>
<button type="submit" name="action" value="cancel"><%= label.get("cancel") %></button>
</form>
<% } %>
</body>
</html>
