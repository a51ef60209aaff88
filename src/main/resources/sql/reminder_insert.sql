INSERT INTO reminder (repeat_interval, holiday, sdt, cdt, cdm, author, responsible, state, category,
  severity, priority, actions, subject, body, name, project)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
