UPDATE project SET field_order = ? WHERE id = ?
