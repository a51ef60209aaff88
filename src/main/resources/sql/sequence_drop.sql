DELETE FROM seq WHERE name IN ('{prefix}_issue', '{prefix}_trail', '{prefix}_query')
