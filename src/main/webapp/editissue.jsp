<%@ page contentType="text/html; charset=UTF-8" import="com.normenix.bean.*, com.normenix.servlet.*, com.normenix.util.*, java.util.*" %><%
    // The issue page: its fields, the trail of its changes (old and new values, texts, files),
    // its links, and the actions the user may take (edit form to IssueServlet, lock, branch,
    // move, quick assign/close/delete, attachments). Parameters: project, issue, form (the
    // IssueForm kept after a refused save), index, requestor, msg. Without an issue number the
    // page shows the message only.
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
    DateTime time = SessionUtil.getDateTime(session) == null ? new DateTime() : SessionUtil.getDateTime(session);
    String ctx = request.getContextPath();
    String token = SessionUtil.getToken(session);
    int number = 0;
    Issue issue = null;
    try {
        number = StringUtil.toInt(request.getParameter("issue"));
        if (number > 0 && user.viewAllowed(number)) {
            issue = Issue.load(project, number);
            SessionUtil.setIssue(session, project.getId(), issue);
        }
    } catch (Exception e) {
        message = e.getMessage();
    }
%><!DOCTYPE html>
<html>
<head>
<title><%= HtmlParser.escapeTag(project.getName()) %><%= issue == null ? "" : " #" + number %></title>
<link rel="stylesheet" href="<%= ctx %>/<%= HtmlParser.escapeQuotation(user.getTheme().getCss()) %>">
</head>
<body>
<p><img src="<%= ctx %>/<%= HtmlParser.escapeQuotation(user.getTheme().getLogo()) %>" alt="logo"></p>
<% if (project.getAnnouncement() != null) { %><div class="announcement"><%= HtmlParser.escapeTag(project.getAnnouncement()) %></div><% } %>
<% if (message != null) { %><div class="message"><%= message %></div><% } %>
<%
    if (issue != null) {
        IssueForm form = request.getParameter("form") == null ? null
                : SessionUtil.getIssueForm(session, request.getParameter("form"));
        boolean kept = form != null && form.matches(form.getId(), project.getId(), number);
        if (!kept) // IssueServlet keeps a form in the session (event=new) when files are attached
            form = new IssueForm(issue);
        String index = request.getParameter("index");
        String requestor = request.getParameter("requestor");
        boolean editable = user.saveAllowed(issue, number);
        String[] shown = project.getFields();
%>
<h1><%= HtmlParser.escapeTag(project.getName()) %> #<%= number %>: <%= HtmlParser.escapeTag(issue.get("synopsis")) %></h1>
<% if (issue.getLockedBy() != null) { %>
<p class="lock"><%= label.get("locked") %>: <%= HtmlParser.escapeTag(project.getAccess().getFullname(issue.getLockedBy())) %>,
<%= time.localTime(issue.getLockedDate()) %></p>
<% } %>
<table class="issue">
<tr><th><%= label.get("arrived") %></th><td><%= time.localTime(issue.getArrivedDate()) %></td></tr>
<tr><th><%= label.get("originator") %></th><td><%= HtmlParser.escapeTag(project.getAccess().getFullname(issue.getOriginalAuthor())) %></td></tr>
<%
        for (int f = 0; f < shown.length; f++) {
            String name = shown[f];
            if ("detail".equals(name) || "response".equals(name) || "attachment".equals(name)
                    || !project.isFieldEnabled(name, roles))
                continue;
            Map links = issue.getLinks(name);
%>
<tr><th><%= HtmlParser.escapeTag(label.get(name, project.getId())) %></th><td id="show_<%= name %>"><%
            if (links != null) {
                String objectId = project.getField(name).getObjectId();
                for (Iterator it = links.keySet().iterator(); it.hasNext();) {
                    Object id = it.next();
                    %><a href="<%= ctx %>/editissue.jsp?project=<%= objectId %>&amp;issue=<%= id %>"><%= objectId %>:<%= id %></a> <%
                }
            } else {
                %><%= issue.getHtml(name, time, project, user) %><%
            }
%></td></tr>
<%
        }
%>
</table>

<h2><%= label.get("trail") %></h2>
<table class="trail">
<%
        Trail[] trails = issue.getTrailArray();
        String[] watched = {"state", "category", "severity", "priority", "responsible"};
        for (int t = 0; t < trails.length; t++) {
            Trail trail = trails[t];
            File[] files = trail.getFilenames();
%>
<tr class="change" id="trail_<%= trail.getId() %>"><td><%= time.localTime(trail.getDate()) %></td>
<td><%= HtmlParser.escapeTag(project.getAccess().getFullname(trail.get("author"))) %></td>
<td><ul><%
            for (int w = 0; w < watched.length + Schema.CUSTOM_AUDIT_FIELDS; w++) {
                String name = w < watched.length ? watched[w] : "audit_" + (w - watched.length + 1);
                if (!project.isFieldEnabled(name, roles) || (t == 0 ? trail.get(name) == null : !trail.isChanged(name)))
                    continue;
                String old = t == 0 ? null : trails[t - 1].get(name);
                String now = trail.get(name);
                if ("responsible".equals(name)) { // user names shown as full names
                    old = old == null ? null : project.getAccess().getFullname(old);
                    now = project.getAccess().getFullname(now);
                } else {
                    old = com.normenix.bean.Record.getDisplay(project, name, old);
                    now = com.normenix.bean.Record.getDisplay(project, name, now);
                }
%><li><%= HtmlParser.escapeTag(label.get(name, project.getId())) %>: <% if (t > 0) { %><span class="old"><%= HtmlParser.escapeTag(old) %></span> &rarr; <% } %><span class="new"><%= HtmlParser.escapeTag(now) %></span></li><%
            }
%></ul>
<div class="detail"><%= HtmlParser.toHtml(trail.get("detail")) %></div>
<% for (int i = 0; files != null && i < files.length; i++) { %>
<a class="file" href="<%= ctx %>/download?project=<%= project.getId() %>&amp;id=<%= trail.getId() %>&amp;name=<%= FileNameEncoder.encode(files[i].getName(), "UTF-8") %>"><%= HtmlParser.escapeTag(files[i].getName()) %></a> (<%= files[i].getKb() %>)
<% } %>
<% if (trail.getNotes() != null) { %><div class="notes"><%= HtmlParser.toHtml(trail.getNotes()) %></div><% } %>
</td></tr>
<%
        }
%>
</table>
<%
        if (editable && project.getEnableDescEditButton()) { // the last description rewritten in place (detail.edit.button)
%>
<form method="post" action="<%= ctx %>/issue">
<input type="hidden" name="token" value="<%= token %>">
<input type="hidden" name="project" value="<%= project.getId() %>">
<input type="hidden" name="issue" value="<%= number %>">
<% if (index != null) { %><input type="hidden" name="index" value="<%= HtmlParser.escapeTag(index) %>"><% } %>
<% if (requestor != null) { %><input type="hidden" name="requestor" value="<%= HtmlParser.sanitizeOut(requestor) %>"><% } %>
<textarea name="detail" rows="4" cols="70"><%= HtmlParser.escapeTag(issue.getLastTrail().get("detail")) %></textarea>
<button type="submit" name="event" value="detail"><%= label.get("detail.edit") %></button>
</form>
<%
        }
        if (editable) {
            Attachment attachment = form.getAttachment();
            String[] newFiles = attachment == null ? null : attachment.getAllFilenames();
%>
<h2><%= label.get("edit") %></h2>
<form method="post" action="<%= ctx %>/issue">
<input type="hidden" name="token" value="<%= token %>">
<input type="hidden" name="project" value="<%= project.getId() %>">
<input type="hidden" name="issue" value="<%= number %>">
<% if (kept) { %><input type="hidden" name="form" value="<%= form.getId() %>"><% } %>
<% if (index != null) { %><input type="hidden" name="index" value="<%= HtmlParser.escapeTag(index) %>"><% } %>
<% if (requestor != null) { %><input type="hidden" name="requestor" value="<%= HtmlParser.sanitizeOut(requestor) %>"><% } %>
<%@ include file="/include/issuefields.jsp" %>
<p><%= label.get("attachment") %>:
<% for (int i = 0; newFiles != null && i < newFiles.length; i++) { %><%= HtmlParser.escapeTag(newFiles[i]) %> <% } %>
<% if (kept) { %><a href="<%= ctx %>/attach.jsp?form=<%= form.getId() %>"><%= label.get("attach") %></a><%
   } else { %><button type="submit" name="event" value="new"><%= label.get("attach") %></button><% } %></p>
<p><button type="submit"><%= label.get("save") %></button></p>
</form>

<h2><%= label.get("actions") %></h2>
<p>
<button type="button" onclick="lock('lock')"><%= label.get("lock") %></button>
<button type="button" onclick="lock('unlock')"><%= label.get("unlock") %></button>
<span id="lock_result"></span>
</p>
<form method="post" action="<%= ctx %>/issue">
<input type="hidden" name="token" value="<%= token %>">
<input type="hidden" name="project" value="<%= project.getId() %>">
<input type="hidden" name="issue" value="<%= number %>">
<button type="submit" name="event" value="branch"><%= label.get("branch") %></button>
<select name="target"><option value=""></option><%= ListMaker.makeOptionList(user.getProjectList(), null) %></select>
<button type="submit" name="event" value="move"><%= label.get("move") %></button>
</form>
<form method="post" action="<%= ctx %>/quickaction">
<input type="hidden" name="token" value="<%= token %>">
<input type="hidden" name="project" value="<%= project.getId() %>">
<input type="hidden" name="issue" value="<%= number %>">
<%      if (user.canEdit() && project.isFieldEnabled("assign", roles)) { %>
<select name="responsible"><%= ListMaker.makeOptionList(project.getAccess().getResponsibles(issue.get("state"), roles, user.getUsername(), null), issue.get("responsible")) %></select>
<button type="submit" name="action" value="assign"><%= label.get("assign") %></button>
<%      }
        if (user.canEdit() && project.isFieldEnabled("close", roles) && !issue.isClosed()) { %>
<button type="submit" name="action" value="close"><%= label.get("close") %></button>
<%      }
        if (user.canEdit() && project.isFieldEnabled("delete", roles) && !project.getNoDeleteButton()) { %>
<button type="submit" name="action" value="delete"><%= label.get("delete") %></button>
<%      } %>
</form>
<script>
function lock(event) {
    var request = new XMLHttpRequest();
    request.open('GET', '<%= ctx %>/issue?event=' + event + '&project=<%= project.getId() %>&issue=<%= number %>&token=<%= token %>');
    request.onload = function () { document.getElementById('lock_result').textContent = request.responseText; };
    request.send();
}
</script>
<%
        }
    }
%>
</body>
</html>
