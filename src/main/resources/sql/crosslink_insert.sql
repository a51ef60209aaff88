-- CrosslinkEntity.save (prepared statement)
INSERT INTO crosslink (src_id, src_type, dest_id, dest_type) VALUES (?, ?, ?, ?)
