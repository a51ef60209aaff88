DELETE FROM mailbox WHERE host = ? AND username = ?
