SELECT id, description FROM usergroup
