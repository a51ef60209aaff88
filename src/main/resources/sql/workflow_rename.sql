UPDATE workflow SET value = ?, name = ? WHERE name = ? AND project = ? AND kind = ?
