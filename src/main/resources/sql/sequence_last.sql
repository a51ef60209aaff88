SELECT value FROM seq WHERE name = ?
