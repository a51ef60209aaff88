package com.normenix.bean;

public interface Schema {

	public static final String	PROJECT_ID               = "";
	public static final String	ENTRY_ID                  = "";
	public static final String	PARENT_ID                = "";
	public static final String	SYNOPSIS                  = "";
	public static final String	FIELD_PREFIX             = "";
	public static final String	AUDIT_PREFIX             = "";
	public static final int		CUSTOM_FIELDS            = 61;
	public static final int		CUSTOM_AUDIT_FIELDS      = 60;
	public static final String	DETAIL                    = "";
	public static final String	RESPONSE                 = "";
	public static final String	CC_MAIL                  = "";
	public static final String[]	TRAIL_FIELDS         = new String[] { "category", "severity", "priority", "state" };
	public static final String	STATE                     = TRAIL_FIELDS[3];
	public static final String	PRIORITY                 = TRAIL_FIELDS[2];
	public static final String	SEVERITY                 = TRAIL_FIELDS[1];
	public static final String	RESPONSIBLE               = "";
	public static final String	DATE                      = "";
	public static final String	LAST_MODIFIED           = "";
	public static final String	CLOSED_DATE              = "";
	public static final String	AUTHOR                   = "";
	public static final String	ORIGINAL_AUTHOR          = "";
	public static final String	ORIGINAL_AUTHOR_GROUP   = "";
	public static final String	EDITOR                   = "";
	public static final String	ORIGINAL_RESPONSIBLE     = "";
	public static final String	PREVIOUS_RESPONSIBLE     = "";
	public static final String	ARRIVED_DATE             = "";
	public static final String	TIMESTAMP                = "";
	public static final String	RESPONSE_TIME           = "";
	public static final String	RESOLUTION_TIME        = "";
	public static final String	ASSIGNABLE               = "";
	public static final String	IGNORE_CLOSED          = "";
	public static final String	ATTACHMENT              = "";
	public static final String	DETAIL_NOTES           = "";
	public static final String	RESPONSE_NOTES        = "";
	public static final String	AUDIT_TRAIL             = "";
	public static final String	ISSUE_VERSION           = "";
	public static final String	ASSIGN                    = "";
	public static final String	CLOSE                     = "";
	public static final String	DELETE                   = "";
	public static final String	SELECT                    = "";
	public static final String	EDIT                      = "";
	public static final String	MOVE                      = "";
	public static final String	QUERY                     = "";
	public static final String	TO_PREFIX                 = "";
	public static final String	NO_EMAIL                  = "";
	public static final String	TO_MAIL                  = "";
	public static final String	SELECT_CC              = "";
	public static final String	BCC_MAIL                = "";
	public static final String	EMAIL_GROUP_RESTRICT  = "";
	public static final String	NO_CCMAIL               = "";
	public static final String	NOTES                     = "";
	public static final String	NOBODY                   = "";
	public static final String	TimeAt                     = "";

}
