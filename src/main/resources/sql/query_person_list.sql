-- PersonEntity.loadStoredQuery: the stored queries and reports of a project that the person
-- (parameter: person id) saved or that are public
SELECT id, name, type, is_default, is_public, person_id FROM {prefix}_query
WHERE person_id = ? OR is_public = 'Y'
ORDER BY name
