-- TrailEntity.updateDetail
UPDATE {prefix}_trail SET detail = ? WHERE id = ?
