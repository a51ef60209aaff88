-- CrosslinkEntity.getLinks(type1, type2, ids): the same, stored the other way round
SELECT dest_id, src_id FROM crosslink WHERE dest_type = ? AND src_type = ? AND src_id IN ({ids})
