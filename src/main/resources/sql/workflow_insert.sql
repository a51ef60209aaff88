INSERT INTO workflow (value, name, project, kind) VALUES (?, ?, ?, ?)
