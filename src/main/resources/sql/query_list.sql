-- QueryEntity.loadStoredQuery: the person's stored queries and reports and the public ones
SELECT id, person_id, name, type, is_default FROM {prefix}_query
WHERE person_id = ? OR is_public = 'Y' ORDER BY name
