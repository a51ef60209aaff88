-- TrailEntity.delete: trails of issues ({id} = issue ids)
DELETE FROM {prefix}_trail WHERE issue_id IN ({id})
