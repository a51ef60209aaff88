SELECT name, kind, value FROM workflow WHERE project = ?
