CREATE TABLE reminder (
  project VARCHAR(30) NOT NULL,
  name VARCHAR(100) NOT NULL,
  repeat_interval INTEGER,
  holiday INTEGER,
  sdt VARCHAR(50),
  cdt VARCHAR(50),
  cdm VARCHAR(255),
  author VARCHAR(1000),
  responsible VARCHAR(1000),
  state VARCHAR(1000),
  category VARCHAR(1000),
  severity VARCHAR(1000),
  priority VARCHAR(1000),
  actions VARCHAR(1000),
  subject VARCHAR(255),
  body CLOB,
  PRIMARY KEY (project, name)
)
