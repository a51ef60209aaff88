UPDATE template SET subject = ?, body = ?, attachment = ? WHERE kind = ? AND project = ?
