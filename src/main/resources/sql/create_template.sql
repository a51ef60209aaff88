CREATE TABLE template (
  project VARCHAR(30) NOT NULL,
  kind INTEGER NOT NULL,
  subject VARCHAR(255),
  body CLOB,
  attachment INTEGER,
  PRIMARY KEY (project, kind)
)
