-- QueryEntity.loadFilter: a stored query of the person (query id, person id) or a public one
SELECT id, person_id, name, type, is_default, is_public, show_columns, sort, options
FROM {prefix}_query WHERE id = ? AND (person_id = ? OR is_public = 'Y')
