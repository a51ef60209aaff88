CREATE TABLE usergroup (
  id VARCHAR(50) NOT NULL,
  description VARCHAR(255),
  PRIMARY KEY (id)
)
