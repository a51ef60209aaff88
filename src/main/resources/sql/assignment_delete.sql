DELETE FROM assignment WHERE project = ?
