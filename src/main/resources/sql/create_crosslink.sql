CREATE TABLE crosslink (
  src_id INTEGER NOT NULL,
  src_type VARCHAR(30) NOT NULL,
  dest_id INTEGER NOT NULL,
  dest_type VARCHAR(30) NOT NULL,
  PRIMARY KEY (src_id, src_type, dest_id, dest_type)
)
