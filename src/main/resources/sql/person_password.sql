UPDATE person SET password = ?, salt = ? WHERE id = ?
