SELECT name FROM {prefix}_trigger WHERE person_id = ?
