UPDATE fieldset SET disabled = ?, hidden = ?, mandatory = ?
WHERE project = ? AND field_id = ? AND value = ? AND parent_value IS NULL AND parent2_value IS NULL
