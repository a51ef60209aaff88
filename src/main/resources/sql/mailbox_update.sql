UPDATE mailbox SET project = ?, assignable = ?, refresh = ?, password = ?, properties = ?, status = ?
WHERE host = ? AND username = ?
