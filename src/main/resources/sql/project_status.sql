UPDATE project SET status = ? WHERE id = ?
