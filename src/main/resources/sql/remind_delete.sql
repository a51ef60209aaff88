DELETE FROM {prefix}_remind WHERE name = ?
