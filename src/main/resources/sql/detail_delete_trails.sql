-- TrailEntity.delete (no cascade): long details of trails ({id} = trail ids)
DELETE FROM {prefix}_detail WHERE id IN ({id})
