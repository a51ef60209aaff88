-- the addresses of the active users whose trigger matches the issue:
-- author (originator), responsible, assignable (value of the assignment field),
-- state, category, severity, priority; each column holds values ending in |
SELECT DISTINCT p.email FROM {prefix}_trigger t, person p
WHERE t.person_id = p.id AND p.email IS NOT NULL AND (p.status IS NULL OR p.status <> 'D')
AND p.group_id IN ({groups})
AND (t.author LIKE ? OR t.responsible LIKE ? OR t.assignable LIKE ? OR t.state LIKE ?
OR t.category LIKE ? OR t.severity LIKE ? OR t.priority LIKE ?)
