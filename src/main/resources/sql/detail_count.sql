-- DetailEntity.getCount (Oracle)
SELECT COUNT(*) FROM {prefix}_detail WHERE id = ?
