INSERT INTO seq (name, value) VALUES (?, 0)
