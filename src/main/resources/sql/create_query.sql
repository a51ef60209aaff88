CREATE TABLE {prefix}_query (
  id INTEGER NOT NULL,
  person_id INTEGER NOT NULL,
  name VARCHAR(100),
  type VARCHAR(10),
  is_default CHAR(1),
  is_public CHAR(1),
  show_columns VARCHAR(2000),
  sort VARCHAR(255),
  options VARCHAR(255),
  PRIMARY KEY (id),
  CONSTRAINT {prefix}_query_person FOREIGN KEY (person_id) REFERENCES person (id) ON DELETE CASCADE
)
