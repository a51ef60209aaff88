DELETE FROM project WHERE id = ?
