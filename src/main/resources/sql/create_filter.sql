CREATE TABLE {prefix}_filter (
  query_id INTEGER NOT NULL,
  field VARCHAR(60) NOT NULL,
  value VARCHAR(2000),
  CONSTRAINT {prefix}_filter_query FOREIGN KEY (query_id) REFERENCES {prefix}_query (id) ON DELETE CASCADE
)
