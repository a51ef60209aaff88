INSERT INTO fieldset (project, field_id, value, sort, parent_id, parent_value, parent2_id, parent2_value, disabled, hidden, mandatory)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
