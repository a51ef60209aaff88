DELETE FROM template WHERE project = ?
