-- IssueEntity.lock: "user:millis", or NULL to release (IssueEntity appends a condition when locking)
UPDATE {prefix}_issue SET locked = ? WHERE id = ?
