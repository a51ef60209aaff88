-- CrosslinkEntity.delete: links between an issue and the issues {ids} of a project, both ways
DELETE FROM crosslink
WHERE (src_id = ? AND src_type = ? AND dest_type = ? AND dest_id IN ({ids}))
OR (dest_id = ? AND dest_type = ? AND src_type = ? AND src_id IN ({ids}))
