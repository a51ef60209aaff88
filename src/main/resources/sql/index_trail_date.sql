CREATE INDEX {prefix}_trail_date ON {prefix}_trail (date)
