UPDATE project SET show_columns = ? WHERE id = ?
