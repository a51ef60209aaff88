INSERT INTO usergroup (id, description) VALUES (?, ?)
