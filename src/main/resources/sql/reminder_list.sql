SELECT project, name, repeat_interval, holiday, sdt, cdt, cdm, author, responsible, state, category,
  severity, priority, actions, subject, body
FROM reminder ORDER BY project, name
