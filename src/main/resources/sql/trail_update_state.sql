-- TrailEntity.update (quick close): ({id} = trail ids)
UPDATE {prefix}_trail SET state = ?, notes = CONCAT(COALESCE(notes, ''), 'Changed by {user} on {time}')
WHERE id IN ({id})
