-- IssueEntity.lock: who holds the lock
SELECT locked FROM {prefix}_issue WHERE id = ?
