CREATE TABLE field (
  project VARCHAR(30) NOT NULL,
  field_id INTEGER NOT NULL,
  label VARCHAR(255),
  type INTEGER,
  default_value VARCHAR(1000),
  max_length INTEGER,
  mandatory CHAR(1),
  denied VARCHAR(1000),
  readonly VARCHAR(1000),
  params VARCHAR(1000),
  PRIMARY KEY (project, field_id),
  CONSTRAINT field_project FOREIGN KEY (project) REFERENCES project (id) ON DELETE CASCADE
)
