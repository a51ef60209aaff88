CREATE TABLE {prefix}_file (
  trail_id INTEGER NOT NULL,
  name VARCHAR(200) NOT NULL,
  type VARCHAR(100),
  content BLOB,
  size INTEGER,
  PRIMARY KEY (trail_id, name),
  CONSTRAINT {prefix}_file_trail FOREIGN KEY (trail_id) REFERENCES {prefix}_trail (id) ON DELETE CASCADE
)
