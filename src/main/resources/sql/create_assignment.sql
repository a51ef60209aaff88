CREATE TABLE assignment (
  project VARCHAR(30) NOT NULL,
  username VARCHAR(100),
  field_id INTEGER,
  field_value VARCHAR(255),
  field2_id INTEGER,
  field2_value VARCHAR(255),
  hours INTEGER,
  CONSTRAINT assignment_project FOREIGN KEY (project) REFERENCES project (id) ON DELETE CASCADE
)
