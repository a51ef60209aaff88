UPDATE project SET alias_only = ? WHERE id = ?
