CREATE INDEX {prefix}_issue_arrived ON {prefix}_issue (arrived)
