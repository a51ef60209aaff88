UPDATE access SET code = ?, role = ? WHERE group_id = ? AND (person_id IS NULL OR person_id = ?) AND project = ?
