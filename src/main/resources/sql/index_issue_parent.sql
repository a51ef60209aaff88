CREATE INDEX {prefix}_issue_parent ON {prefix}_issue (parent)
