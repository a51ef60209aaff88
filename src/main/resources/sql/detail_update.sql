-- DetailEntity.set (Oracle): an existing row (detail, trail id)
UPDATE {prefix}_detail SET detail = ? WHERE id = ?
