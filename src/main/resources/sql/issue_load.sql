-- IssueEntity.load: the issue row (? = issue id)
SELECT * FROM {prefix}_issue WHERE id = ?
