UPDATE person SET timestamp = ? WHERE id = ?
