-- IssueEntity.unlock: release the locks of a user (? = "user:%")
UPDATE {prefix}_issue SET locked = NULL WHERE locked LIKE ?
