CREATE TABLE workflow (
  project VARCHAR(30) NOT NULL,
  kind INTEGER NOT NULL,
  name VARCHAR(100) NOT NULL,
  value VARCHAR(2000),
  CONSTRAINT workflow_project FOREIGN KEY (project) REFERENCES project (id) ON DELETE CASCADE
)
