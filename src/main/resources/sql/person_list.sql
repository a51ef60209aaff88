SELECT group_id, id, username, salt, fullname, email, euid, status FROM person
