SELECT subject, body, attachment, kind FROM template WHERE project = ?
