DELETE FROM {prefix}_trigger WHERE person_id = ? AND name = ?
