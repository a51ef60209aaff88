-- CrosslinkEntity.getLinks(type, ids, types): links from the issues {ids} of a project to projects {types}
SELECT src_id, dest_id, dest_type FROM crosslink WHERE src_type = ? AND dest_type IN ({types}) AND src_id IN ({ids})
