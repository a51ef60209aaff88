SELECT project, assignable, host, username, refresh, password, properties, status FROM mailbox
