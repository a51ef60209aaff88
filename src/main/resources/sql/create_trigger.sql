CREATE TABLE {prefix}_trigger (
  person_id INTEGER NOT NULL,
  name VARCHAR(100) NOT NULL,
  author VARCHAR(1000),
  responsible VARCHAR(1000),
  assignable VARCHAR(1000),
  state VARCHAR(1000),
  category VARCHAR(1000),
  severity VARCHAR(1000),
  priority VARCHAR(1000),
  PRIMARY KEY (person_id, name)
)
