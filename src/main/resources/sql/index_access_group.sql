CREATE INDEX access_group ON access (group_id)
