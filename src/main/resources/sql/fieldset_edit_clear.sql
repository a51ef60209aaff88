UPDATE fieldset SET disabled = NULL, hidden = NULL, mandatory = NULL WHERE project = ? AND field_id = ?
