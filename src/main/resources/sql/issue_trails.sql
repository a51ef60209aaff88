-- IssueEntity.load: the trails of an issue, oldest first (? = issue id)
SELECT * FROM {prefix}_trail WHERE issue_id = ? ORDER BY id
