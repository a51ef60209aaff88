<%-- The fields of an issue form in the order of the project (statically included by
     /newissue.jsp and /editissue.jsp, which set project, user, roles, form, issue, label,
     number, kept). Names and values are those IssueServlet reads; a mandatory field is marked *. --%>
<%!
    static String esc(String s) {
        return s == null ? "" : HtmlParser.escapeQuotation(HtmlParser.escapeTag(s));
    }
%><%
    String[] fieldNames = project.getFields();
    String ajax = request.getContextPath() + "/issue?project=" + project.getId() + "&issue=" + number;
%>
<table class="fields">
<%
    for (int f = 0; f < fieldNames.length; f++) {
        String name = fieldNames[f];
        if ("response".equals(name) || "attachment".equals(name) || !project.isFieldEnabled(name, roles))
            continue;
        Field field = project.getField(name);
        boolean readOnly = project.isFieldReadOnly(name, roles);
        boolean mandatory = "synopsis".equals(name) || JspUtil.isFieldMandatory(name, project, user, issue);
        String value = form.get(name);
        String parent = project.getFieldParent(name);
%>
<tr><th><label for="<%= name %>"><%= esc(label.get(name, project.getId())) %></label><%= mandatory ? " *" : "" %></th>
<td id="box_<%= name %>"><%
        if (readOnly) {
            %><input type="hidden" name="<%= name %>" value="<%= esc(value) %>"><%= esc(issue == null ? value : issue.getDisplay(name)) %><%
        } else if ("state".equals(name)) {
            if (number == 0) {
                %><%= esc(project.getNewState()) %><%
            } else {
                String current = issue.get(name);
                %><select name="state" id="state" onchange="refresh('responsible', 'box_responsible', '&state=' + encodeURIComponent(this.value))"><%=
                    ListMaker.makeOptionList(project.getWorkflow().nextAllowed(current, roles), current) %></select><%
            }
        } else if ("responsible".equals(name)) {
            String state = number == 0 ? project.getNewState() : issue.get("state");
            %><select name="responsible" id="responsible"><%
            if (number == 0) {
                %><option value="auto"<%= "auto".equals(value) ? " selected" : "" %>><%= esc(label.get("auto")) %></option><%
            }
            %><%= ListMaker.makeOptionList(project.getAccess().getResponsibles(state, roles, user.getUsername(), null), "auto".equals(value) ? null : value) %></select>
            <label><input type="checkbox" name="responsible_noemail" value="true"<%= form.getNoEmailToResponsible(name) ? " checked" : "" %>><%= esc(label.get("no_email")) %></label><%
        } else if ("cc".equals(name)) {
            Field[] users = number == 0 ? form.getCCFields(roles) : issue.getCCFields(roles, null);
            %><input type="text" name="cc" id="cc" size="60" value="<%= esc(value) %>">
            <span id="box_cc_users"><select name="cc_users" multiple size="5"><%= ListMaker.makeOptionList(users[0], null) %></select></span>
            <select name="select_cc" multiple size="5"><%= users[1] == null ? "" : ListMaker.makeOptionList(users[1], users[1].getValue()) %></select><%
        } else if ("detail".equals(name) || field.isTextAreaField()) {
            %><textarea name="<%= name %>" id="<%= name %>" rows="6" cols="70"><%= number == 0 || !"detail".equals(name) ? esc(value) : "" %></textarea><%
        } else if (field.isMultiSelectField() || field.isMenuField() || field.isComboField() || field.isUserField()) {
            Field options = field.isUserField() ? project.getAccess().getAuthors(true)
                    : parent == null ? field : project.getField(name, parent, form.get(parent)); // the values of the parent's value
            String onchange = "";
            for (int c = 0; c < fieldNames.length; c++) {
                String child = fieldNames[c];
                if (name.equals(project.getFieldParent(child)))
                    onchange += "refresh('add_row', 'box_" + child + "', '&field=" + child + "&parent_field=" + name
                            + "&parent_value=' + encodeURIComponent(this.value));";
            }
            %><select name="<%= name %>" id="<%= name %>"<%= field.isMultiSelectField() ? " multiple" : "" %><%=
                onchange.length() == 0 ? "" : " onchange=\"" + onchange + "\"" %>><%
            if (!mandatory && !field.isMultiSelectField()) {
                %><option value=""></option><%
            }
            %><%= ListMaker.makeOptionList(options, field.isMultiSelectField() ? (Object) StringUtil.makeArray(value) : value) %></select><%
        } else if (field.isObjectField()) { // its links (removed at once), numbers of issues to link, or issues picked from the list
            %><select id="links_<%= name %>" multiple size="3"><%= JspUtil.getObjectFieldContent(label, roles, field.getObjectId(), form.getLinks(name)) %></select>
            <button type="button" onclick="removeLinks('<%= name %>')"><%= esc(label.get("remove")) %></button>
            <input type="text" name="<%= name %>" id="<%= name %>" size="20">
            <button type="submit" name="event" value="link:<%= field.getObjectId() %>:<%= name %>"><%= esc(label.get("link")) %></button><%
        } else {
            %><input type="text" name="<%= name %>" id="<%= name %>" size="60" value="<%= esc(value) %>"><%
        }
%></td></tr>
<%
    }
    if (number == 0 && !project.getNoAuthorField() && project.isFieldEnabled("originator", roles)) { // the user the issue is entered for
        String originator = form.get("originator") == null ? user.getUsername() : form.get("originator");
%>
<tr><th><label for="originator"><%= esc(label.get("originator", project.getId())) %></label></th>
<td><select name="originator" id="originator" onchange="originatorChanged(this)"><%= ListMaker.makeOptionList(project.getAccess().getAuthors(true), originator) %></select>
<span id="box_roles"><%= esc(project.getAccess().getBaseRoleList(originator)) %></span></td></tr>
<%
    }
%>
<tr><th></th><td>
<label><input type="checkbox" name="no_email" value="true"<%= form.get("no_email") != null ? " checked" : "" %>><%= esc(label.get("no_email")) %></label>
<label><input type="checkbox" name="no_cc" value="true"<%= form.get("no_cc") != null ? " checked" : "" %>><%= esc(label.get("no_cc")) %></label>
</td></tr>
</table>
<script>
// The AJAX events of IssueServlet answer with a fragment that replaces the content of a box
// of the form (a field's cell, a menu's options, a text).
function refresh(event, box, params) {
    var request = new XMLHttpRequest();
    request.open('GET', '<%= ajax %>&event=' + event + params);
    request.onload = function () {
        var target = document.getElementById(box);
        if (target && request.status == 200 && request.responseText.indexOf('error:') != 0)
            target.innerHTML = request.responseText;
    };
    request.send();
}
// Another originator: the responsibles (unless "auto" is chosen), the users to copy and the
// roles, as they are for him.
function originatorChanged(menu) {
    var base = '&base=' + encodeURIComponent(menu.value);
    if (menu.form.responsible && menu.form.responsible.value != 'auto')
        refresh('responsible_list', 'box_responsible', base + '&state=<%= esc(project.getNewState()) %>&responsible='
                + encodeURIComponent(menu.form.responsible.value));
    refresh('cc_list', 'box_cc_users', base);
    refresh('base_roles', 'box_roles', base);
}
// The chosen links of an object field are removed from the issue (or from the kept form).
function removeLinks(name) {
    var menu = document.getElementById('links_' + name), ids = [];
    for (var i = 0; i < menu.options.length; i++)
        if (menu.options[i].selected)
            ids.push(menu.options[i].value);
    if (ids.length > 0)
        refresh('remove_links', 'links_' + name, '&field=' + name + '&ids=' + ids.join(',')
                + '&token=<%= SessionUtil.getToken(session) %><%= kept ? "&form=" + form.getId() : "" %>');
}
</script>
