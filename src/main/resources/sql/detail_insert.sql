-- DetailEntity.set (Oracle): a new row (detail, trail id); setClob puts EMPTY_CLOB() for the first ?
INSERT INTO {prefix}_detail (detail, id) VALUES (?, ?)
