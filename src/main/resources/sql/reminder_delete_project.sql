DELETE FROM reminder WHERE project = ?
