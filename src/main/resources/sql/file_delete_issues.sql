-- TrailEntity.delete (no cascade): files of issues ({id} = issue ids)
DELETE FROM {prefix}_file WHERE trail_id IN (SELECT id FROM {prefix}_trail WHERE issue_id IN ({id}))
