UPDATE usergroup SET id = ?, description = ? WHERE id = ?
