UPDATE {prefix}_remind SET sent = ? WHERE name = ? AND issue_id IN ({id})
