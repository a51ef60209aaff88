CREATE TABLE access (
  project VARCHAR(30) NOT NULL,
  person_id INTEGER,
  group_id VARCHAR(50),
  role VARCHAR(50),
  code VARCHAR(20),
  CONSTRAINT access_person FOREIGN KEY (person_id) REFERENCES person (id) ON DELETE CASCADE,
  CONSTRAINT access_project FOREIGN KEY (project) REFERENCES project (id) ON DELETE CASCADE
)
