UPDATE person SET failed_logins = ?, failed_time = ? WHERE username = ?
