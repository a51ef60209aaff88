INSERT INTO field (label, type, default_value, max_length, mandatory, denied, readonly, params, field_id, project)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
