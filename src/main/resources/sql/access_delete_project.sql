DELETE FROM access WHERE project = ?
