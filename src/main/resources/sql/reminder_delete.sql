DELETE FROM reminder WHERE project = ? AND name = ?
