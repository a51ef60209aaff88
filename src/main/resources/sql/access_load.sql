SELECT a.person_id, a.code, a.group_id, a.role, p.username FROM access a LEFT JOIN person p ON a.person_id = p.id WHERE a.project = ?
