UPDATE seq SET value = value + ? WHERE name = ?
