DELETE FROM workflow WHERE project = ?
