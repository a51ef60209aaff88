INSERT INTO template (subject, body, attachment, kind, project) VALUES (?, ?, ?, ?, ?)
