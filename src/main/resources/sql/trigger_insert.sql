INSERT INTO {prefix}_trigger (author, responsible, assignable, state, category, severity, priority, name, person_id)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
