SELECT id, username, password, salt, group_id, fullname, email, euid, status, default_project,
  signature, browse_mode, company, address, phone, failed_logins, failed_time, timestamp
FROM person WHERE id = ?
