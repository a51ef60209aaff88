UPDATE person SET password = ?, salt = ?, group_id = ?, fullname = ?, email = ?, euid = ?, status = ?,
  default_project = ?, signature = ?, browse_mode = ?, company = ?, address = ?, phone = ?
WHERE id = ?
