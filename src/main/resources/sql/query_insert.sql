-- QueryEntity.saveStoredQuery: a new stored query
INSERT INTO {prefix}_query (name, type, is_default, is_public, show_columns, sort, options, person_id, id)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
