CREATE TABLE {prefix}_remind (
  issue_id INTEGER NOT NULL,
  name VARCHAR(100) NOT NULL,
  sent TIMESTAMP,
  PRIMARY KEY (issue_id, name),
  CONSTRAINT {prefix}_remind_issue FOREIGN KEY (issue_id) REFERENCES {prefix}_issue (id) ON DELETE CASCADE
)
