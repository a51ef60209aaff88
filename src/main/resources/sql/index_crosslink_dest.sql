CREATE INDEX crosslink_dest ON crosslink (dest_id, dest_type)
