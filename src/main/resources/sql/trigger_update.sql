UPDATE {prefix}_trigger SET author = ?, responsible = ?, assignable = ?, state = ?, category = ?, severity = ?, priority = ?
WHERE name = ? AND person_id = ?
