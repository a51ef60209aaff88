-- TrailEntity.delete: the trails of issues ({id} = issue ids)
SELECT id FROM {prefix}_trail WHERE issue_id IN ({id})
