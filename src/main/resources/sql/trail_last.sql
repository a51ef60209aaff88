-- TrailEntity.getLastTrails: the last trail of each issue ({id} = issue ids)
SELECT issue_id, id, responsible, state FROM {prefix}_trail
WHERE id IN (SELECT MAX(id) FROM {prefix}_trail WHERE issue_id IN ({id}) GROUP BY issue_id)
