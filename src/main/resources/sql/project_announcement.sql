UPDATE project SET announcement = ? WHERE id = ?
