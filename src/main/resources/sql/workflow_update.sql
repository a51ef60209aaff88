UPDATE workflow SET value = ? WHERE name = ? AND project = ? AND kind = ?
