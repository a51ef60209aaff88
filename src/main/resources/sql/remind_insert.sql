INSERT INTO {prefix}_remind (sent, issue_id, name) VALUES (?, ?, ?)
