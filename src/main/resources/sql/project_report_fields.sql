UPDATE project SET report_fields = ? WHERE id = ?
