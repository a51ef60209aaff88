-- PersonEntity.loadProjectList: the projects open to a person (parameters: person id, the person's
-- group): active projects that are public, or that give access to the person or to the group
SELECT id, name, group_name FROM project
WHERE (status IS NULL OR status <> 'D')
AND (is_public = 'Y' OR id IN (SELECT project FROM access WHERE person_id = ? OR person_id IS NULL AND group_id = ?))
ORDER BY name
