-- CrosslinkEntity.getLinks(type, ids, types): the same, stored the other way round
SELECT dest_id, src_id, src_type FROM crosslink WHERE dest_type = ? AND src_type IN ({types}) AND dest_id IN ({ids})
