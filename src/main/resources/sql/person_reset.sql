UPDATE person SET failed_logins = 0, failed_time = NULL WHERE username = ?
