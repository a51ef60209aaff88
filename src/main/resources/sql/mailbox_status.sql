UPDATE mailbox SET status = ? WHERE host = ? AND username = ?
