DELETE FROM field WHERE project = ?
