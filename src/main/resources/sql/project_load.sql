SELECT name, group_name, type, description, url, email, announcement, no_email, status, is_public,
closed_state, new_state, priority_field, priority_urgent, field_order, report_fields, show_columns,
alias_only, logo, css
FROM project WHERE id = ?
