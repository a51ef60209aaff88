-- DetailEntity.delete (Oracle)
DELETE FROM {prefix}_detail WHERE id = ?
