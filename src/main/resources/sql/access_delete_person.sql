DELETE FROM access WHERE person_id = ?
