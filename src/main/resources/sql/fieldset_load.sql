SELECT field_id, value, sort, parent_id, parent_value, parent2_id, parent2_value, disabled, hidden, mandatory
FROM fieldset WHERE project = ? ORDER BY field_id, sort
