DELETE FROM template WHERE kind = ? AND project = ?
