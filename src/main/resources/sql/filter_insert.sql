-- QueryEntity.saveStoredQuery: one filter key (value: key, raw text and values, separated by the character 0x1f)
INSERT INTO {prefix}_filter (query_id, field, value) VALUES (?, ?, ?)
