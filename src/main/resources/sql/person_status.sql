UPDATE person SET status = ? WHERE id = ?
