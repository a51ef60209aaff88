<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.*, com.normenix.servlet.*, com.normenix.util.*, java.util.*" %><%
    // The new-issue form: the fields of the project in its order, posted to IssueServlet (/issue).
    // Parameters: project, form (the IssueForm that IssueServlet keeps in the session: a branch,
    // or the values posted with event=new, which the attachments need), requestor (the form
    // that asked for a linked issue), msg.
    Person user = SessionUtil.getPerson(session);
    if (user == null) {
        response.sendRedirect(request.getContextPath() + "/login.jsp");
        return;
    }
    String message = SessionUtil.getMessage(session, request);
    String projectId = request.getParameter("project");
    if (projectId != null && projectId.length() > 0 && !projectId.equals(user.getProjectId())) {
        try {
            user.switchProject(projectId);
        } catch (Exception e) {
            message = e.getMessage();
        }
    }
    Project project = user.getProject();
    if (project == null) {
        response.sendRedirect(request.getContextPath() + "/list.jsp");
        return;
    }
    Set roles = user.getRoles();
    Label label = Label.getInstance(SessionUtil.getLanguage(session));
    IssueForm form = request.getParameter("form") == null ? null
            : SessionUtil.getIssueForm(session, request.getParameter("form"));
    if (form != null && form.getIssueId() != 0) { // the form of an issue being edited (event=new of its page)
        response.sendRedirect(request.getContextPath() + "/editissue.jsp?project=" + form.getProjectId()
                + "&issue=" + form.getIssueId() + "&form=" + form.getId());
        return;
    }
    boolean kept = form != null && form.getProjectId().equals(project.getId());
    if (!kept) // IssueServlet keeps a form in the session (event=new) when files are attached
        form = new IssueForm(project);
    int number = 0;
    Issue issue = null;
    String requestor = request.getParameter("requestor");
    Attachment attachment = form.getAttachment();
    String[] files = attachment == null ? null : attachment.getAllFilenames();
%><!DOCTYPE html>
<html>
<head>
<title><%= HtmlParser.escapeTag(project.getName()) %>: <%= label.get("new.issue") %></title>
<link rel="stylesheet" href="<%= request.getContextPath() %>/<%= HtmlParser.escapeQuotation(user.getTheme().getCss()) %>">
</head>
<body>
<p><img src="<%= request.getContextPath() %>/<%= HtmlParser.escapeQuotation(user.getTheme().getLogo()) %>" alt="logo"></p>
<h1><%= HtmlParser.escapeTag(project.getName()) %>: <%= label.get("new.issue") %></h1>
<% if (project.getAnnouncement() != null) { %><div class="announcement"><%= HtmlParser.escapeTag(project.getAnnouncement()) %></div><% } %>
<% if (message != null) { %><div class="message"><%= message %></div><% } %>
<form method="post" action="<%= request.getContextPath() %>/issue">
<input type="hidden" name="token" value="<%= SessionUtil.getToken(session) %>">
<input type="hidden" name="project" value="<%= project.getId() %>">
<% if (kept) { %><input type="hidden" name="form" value="<%= form.getId() %>"><% } %>
<% if (requestor != null) { %><input type="hidden" name="requestor" value="<%= HtmlParser.sanitizeOut(requestor) %>"><% } %>
<%@ include file="/include/issuefields.jsp" %>
<p><%= label.get("attachment") %>:
<% for (int i = 0; files != null && i < files.length; i++) { %><%= HtmlParser.escapeTag(files[i]) %> <% } %>
<% if (kept) { %><a href="<%= request.getContextPath() %>/attach.jsp?form=<%= form.getId() %>"><%= label.get("attach") %></a><%
   } else { %><button type="submit" name="event" value="new"><%= label.get("attach") %></button><% } %></p>
<p><button type="submit"><%= label.get("submit") %></button>
<button type="submit" name="event" value="new"><%= label.get("refresh") %></button></p>
</form>
</body>
</html>
