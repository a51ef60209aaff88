-- TrailEntity.delete: issues ({id} = issue ids)
DELETE FROM {prefix}_issue WHERE id IN ({id})
