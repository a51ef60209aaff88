CREATE TABLE {prefix}_detail (
  id INTEGER NOT NULL,
  detail CLOB,
  PRIMARY KEY (id),
  CONSTRAINT {prefix}_detail_trail FOREIGN KEY (id) REFERENCES {prefix}_trail (id) ON DELETE CASCADE
)
