UPDATE reminder SET repeat_interval = ?, holiday = ?, sdt = ?, cdt = ?, cdm = ?, author = ?,
  responsible = ?, state = ?, category = ?, severity = ?, priority = ?, actions = ?, subject = ?, body = ?
WHERE name = ? AND project = ?
