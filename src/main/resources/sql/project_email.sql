UPDATE project SET email = ?, priority_field = ?, priority_urgent = ? WHERE id = ?
