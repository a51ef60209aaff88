-- CrosslinkEntity.getLinks(type1, type2, ids): issues of type1 linked to the issues {ids} of type2; the text from " AND dest_id" on is cut for long lists
SELECT src_id, dest_id FROM crosslink WHERE src_type = ? AND dest_type = ? AND dest_id IN ({ids})
