SELECT DISTINCT project FROM assignment WHERE username = ?
