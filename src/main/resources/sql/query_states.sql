-- QueryEntity: states and dates of the trails of the listed issues ({ids}: issue_id IN list)
SELECT issue_id, id, state, date FROM {prefix}_trail WHERE {ids} ORDER BY issue_id, id
