UPDATE project SET logo = ?, css = ? WHERE id = ?
