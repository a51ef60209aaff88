-- CrosslinkEntity.getLinks: links from an issue (? = its id, its project)
SELECT dest_type, dest_id FROM crosslink WHERE src_id = ? AND src_type = ?
