CREATE TABLE mailbox (
  project VARCHAR(30),
  assignable VARCHAR(100),
  host VARCHAR(255) NOT NULL,
  username VARCHAR(255) NOT NULL,
  refresh INTEGER,
  password VARCHAR(255),
  properties VARCHAR(2000),
  status CHAR(1),
  PRIMARY KEY (host, username)
)
