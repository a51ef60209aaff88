-- IssueEntity.save: a new trail
INSERT INTO {prefix}_trail (
  issue_id, category, severity, priority, state, author, responsible, detail,
  cc, audit_1, audit_2, audit_3, audit_4, audit_5, audit_6, audit_7,
  audit_8, audit_9, audit_10, audit_11, audit_12, audit_13, audit_14, audit_15,
  audit_16, audit_17, audit_18, audit_19, audit_20, audit_21, audit_22, audit_23,
  audit_24, audit_25, audit_26, audit_27, audit_28, audit_29, audit_30, audit_31,
  audit_32, audit_33, audit_34, audit_35, audit_36, audit_37, audit_38, audit_39,
  audit_40, audit_41, audit_42, audit_43, audit_44, audit_45, audit_46, audit_47,
  audit_48, audit_49, audit_50, audit_51, audit_52, audit_53, audit_54, audit_55,
  audit_56, audit_57, audit_58, audit_59, audit_60, date, id
) VALUES (
  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
  ?, ?, ?, ?, ?, ?, ?
)
