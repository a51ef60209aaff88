-- QueryEntity: the filter of a stored query
DELETE FROM {prefix}_filter WHERE query_id = ?
