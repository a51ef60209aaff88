CREATE TABLE fieldset (
  project VARCHAR(30) NOT NULL,
  field_id INTEGER NOT NULL,
  value VARCHAR(255),
  sort INTEGER,
  parent_id INTEGER,
  parent_value VARCHAR(255),
  parent2_id INTEGER,
  parent2_value VARCHAR(255),
  disabled VARCHAR(2000),
  hidden VARCHAR(2000),
  mandatory VARCHAR(2000),
  CONSTRAINT fieldset_project FOREIGN KEY (project) REFERENCES project (id) ON DELETE CASCADE
)
