UPDATE field SET label = ?, type = ?, default_value = ?, max_length = ?, mandatory = ?, denied = ?, readonly = ?, params = ?
WHERE field_id = ? AND project = ?
