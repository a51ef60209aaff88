INSERT INTO holiday (year, month, day) VALUES (?, ?, ?)
