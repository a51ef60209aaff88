SELECT issue_id, sent FROM {prefix}_remind WHERE name = ? AND issue_id IN ({id})
