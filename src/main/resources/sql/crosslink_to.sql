-- CrosslinkEntity.getLinks: links to an issue (? = its id, its project)
SELECT src_type, src_id FROM crosslink WHERE dest_id = ? AND dest_type = ?
