SELECT author, responsible, assignable, state, category, severity, priority
FROM {prefix}_trigger WHERE person_id = ? AND name = ?
