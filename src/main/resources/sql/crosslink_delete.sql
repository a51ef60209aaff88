-- CrosslinkEntity.delete: every link of an issue (? = its id and project, twice)
DELETE FROM crosslink WHERE src_id = ? AND src_type = ? OR dest_id = ? AND dest_type = ?
