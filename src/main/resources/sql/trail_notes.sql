-- TrailEntity.updateNotes: who changed a trail in place, and when
-- each note is a line of its own: the line break is inside the quotes
UPDATE {prefix}_trail SET notes = CONCAT(COALESCE(notes, ''), 'Changed by {user} on {time}
') WHERE id = ?
