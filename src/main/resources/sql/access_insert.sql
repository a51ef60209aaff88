INSERT INTO access (code, role, group_id, person_id, project) VALUES (?, ?, ?, ?, ?)
