UPDATE access SET code = ?, role = ?, group_id = ? WHERE person_id = ? AND project = ?
