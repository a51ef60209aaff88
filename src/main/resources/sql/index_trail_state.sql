CREATE INDEX {prefix}_trail_state ON {prefix}_trail (state)
