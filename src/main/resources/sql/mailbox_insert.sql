INSERT INTO mailbox (project, assignable, refresh, password, properties, status, host, username)
VALUES (?, ?, ?, ?, ?, ?, ?, ?)
