-- QueryEntity.removeStoredQuery: (query id, person id)
DELETE FROM {prefix}_query WHERE id = ? AND person_id = ?
