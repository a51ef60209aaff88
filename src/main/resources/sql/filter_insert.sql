-- QueryEntity.saveStoredQuery: one filter key (value: key, raw text and values, one a line)
INSERT INTO {prefix}_filter (query_id, field, value) VALUES (?, ?, ?)
