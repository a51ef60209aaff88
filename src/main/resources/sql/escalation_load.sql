SELECT username, field_id, field_value, field2_id, field2_value, hours FROM assignment WHERE project = ?
