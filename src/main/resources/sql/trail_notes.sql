-- TrailEntity.updateNotes: who changed a trail in place, and when
UPDATE {prefix}_trail SET notes = CONCAT(COALESCE(notes, ''), 'Changed by {user} on {time}') WHERE id = ?
