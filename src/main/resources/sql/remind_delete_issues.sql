-- TrailEntity.delete (no cascade): reminders sent for issues ({id} = issue ids)
DELETE FROM {prefix}_remind WHERE issue_id IN ({id})
