CREATE INDEX mailbox_project ON mailbox (project)
