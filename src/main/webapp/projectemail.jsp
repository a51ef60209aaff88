<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.mail.EmailTemplate" %><%@ include file="/include/project-page.jspf" %><%
    // The e-mail settings of a project (ProjectEmailServlet, /projectemail): its address "email";
    // the notification template (subject, body, attachment: attach the issue's files) and the
    // acknowledgement sent to whoever mails in an issue (ack_subject, ack_body, ack_attachment);
    // a template left empty falls back to the default one. "priority" = a menu field and "urgent"
    // = its value that marks an urgent mail.
    if (me == null || me.getAdmin() == null) {
        response.sendRedirect(ctx + "/login.jsp");
        return;
    }
    if (project == null) { // the servlet's message (no project given) goes on to the admin page
        response.sendRedirect(ctx + "/admin.jsp" + (message == null ? "" : "?" + SessionUtil.setMessage(session, message)));
        return;
    }
    EmailTemplate mail = project.getEmailTemplate();
    EmailTemplate ack = project.getAckTemplate();
    String[] names = project.getFields();
    Field priority = project.getPriorityField() == null ? null : project.getMenuField(project.getPriorityField());
%><!DOCTYPE html>
<html>
<head>
<title>Project e-mail</title>
</head>
<body>
<h1>E-mail of <%= esc(project.getName()) %></h1>
<% if (message != null) { %><div class="message"><%= esc(message) %></div><% } %>
<form method="post" action="<%= ctx %>/projectemail">
<input type="hidden" name="token" value="<%= esc(token) %>">
<input type="hidden" name="project" value="<%= esc(project.getId()) %>">
<p>Address <input type="text" name="email" size="40" value="<%= esc(project.getEmailAddress()) %>"></p>
<h2>Notification<%= mail.isDefault() ? " (default)" : "" %></h2>
<p>Subject <input type="text" name="subject" size="60" value="<%= esc(mail.isDefault() ? "" : mail.getSubject()) %>"></p>
<p><textarea name="body" rows="10" cols="70"><%= esc(mail.isDefault() ? "" : mail.getBody()) %></textarea></p>
<p><label><input type="checkbox" name="attachment" value="on"<%= checked(!mail.isDefault() && mail.getAttachmentFlag()) %>> Attach the files of the issue</label></p>
<h2>Acknowledgement<%= ack == mail ? " (as the notification)" : "" %></h2>
<p>Subject <input type="text" name="ack_subject" size="60" value="<%= esc(ack == mail ? "" : ack.getSubject()) %>"></p>
<p><textarea name="ack_body" rows="10" cols="70"><%= esc(ack == mail ? "" : ack.getBody()) %></textarea></p>
<p><label><input type="checkbox" name="ack_attachment" value="on"<%= checked(ack != mail && ack.getAttachmentFlag()) %>> Attach the files of the issue</label></p>
<h2>Urgent mail</h2>
<p>Field <select name="priority"><option value="">-</option>
<% for (int i = 0; i < names.length; i++) if (project.getMenuField(names[i]) != null) { %><option value="<%= esc(names[i]) %>"<%= selected(names[i].equals(project.getPriorityField())) %>><%= esc(project.getField(names[i]).getLabel()) %></option><% } %></select>
value <input type="text" name="urgent" value="<%= esc(project.getPriorityUrgent()) %>">
<% if (priority != null) { %>(one of: <%= esc(java.util.Arrays.asList(priority.getValue())) %>)<% } %></p>
<input type="submit" value="Save">
</form>
<p><a href="<%= ctx %>/admin.jsp">Administration</a></p>
</body>
</html>
