-- FileEntity.saveFile: a file of a trail (prepared statement)
INSERT INTO {prefix}_file (trail_id, name, type, content, size) VALUES (?, ?, ?, ?, ?)
