-- FileEntity.loadFile: one file of a trail; loadFiles cuts the text before " AND " for all files of the trail
SELECT name, type, content FROM {prefix}_file WHERE trail_id = ? AND name = ?
