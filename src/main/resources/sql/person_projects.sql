SELECT id FROM project
