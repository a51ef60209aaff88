-- DetailEntity.get (Oracle): the rest of a long trail detail
SELECT detail FROM {prefix}_detail WHERE id = ?
