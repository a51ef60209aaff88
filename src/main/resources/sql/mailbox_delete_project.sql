DELETE FROM mailbox WHERE project = ?
