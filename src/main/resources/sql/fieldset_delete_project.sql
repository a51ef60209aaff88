DELETE FROM fieldset WHERE project = ?
