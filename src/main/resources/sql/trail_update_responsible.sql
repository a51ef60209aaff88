-- TrailEntity.update (quick assign): ({id} = trail ids)
-- each note is a line of its own: the line break is inside the quotes
UPDATE {prefix}_trail SET responsible = ?, notes = CONCAT(COALESCE(notes, ''), 'Changed by {user} on {time}
') WHERE id IN ({id})
