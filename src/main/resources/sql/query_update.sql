-- QueryEntity.saveStoredQuery: a stored query saved again by its owner
UPDATE {prefix}_query SET name = ?, type = ?, is_default = ?, is_public = ?, show_columns = ?, sort = ?, options = ?
WHERE person_id = ? AND id = ?
