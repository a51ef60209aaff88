-- QueryEntity.saveStoredQuery: before a new default query, the person's others are not default
UPDATE {prefix}_query SET is_default = 'N' WHERE person_id = ?
