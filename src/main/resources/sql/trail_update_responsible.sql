-- TrailEntity.update (quick assign): ({id} = trail ids)
UPDATE {prefix}_trail SET responsible = ?, notes = CONCAT(COALESCE(notes, ''), 'Changed by {user} on {time}')
WHERE id IN ({id})
