-- FileEntity.saveFile (copy or move of an issue): the files of the original trail in the project {source}
INSERT INTO {prefix}_file (trail_id, name, type, content, size)
SELECT ?, name, type, content, size FROM {source}_file WHERE trail_id = ?
