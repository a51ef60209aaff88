-- QueryEntity.loadFilter: the filter of a stored query
SELECT field, value FROM {prefix}_filter WHERE query_id = ?
