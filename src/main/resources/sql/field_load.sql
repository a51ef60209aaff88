SELECT field_id, label, type, default_value, max_length, mandatory, denied, readonly, params
FROM field WHERE project = ?
