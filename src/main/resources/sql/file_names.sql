-- FileEntity.loadFilenames: trail id, name and size of the files of an issue (? = issue id)
SELECT trail_id, name, size FROM {prefix}_file
WHERE trail_id IN (SELECT id FROM {prefix}_trail WHERE issue_id = ?)
ORDER BY trail_id, name
