UPDATE seq SET value = ? WHERE name = ?
