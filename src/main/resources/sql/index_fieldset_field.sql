CREATE INDEX fieldset_field ON fieldset (project, field_id)
