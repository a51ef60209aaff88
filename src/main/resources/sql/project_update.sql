UPDATE project SET name = ?, group_name = ?, type = ?, description = ?, url = ?, email = ?, no_email = ?,
status = ?, is_public = ?, closed_state = ?, new_state = ?, priority_field = ?, priority_urgent = ?,
alias_only = ? WHERE id = ?
