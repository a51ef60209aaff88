/*
 * Holds the shared string keys and counts for entry fields, audit columns, actions and mail
 * options. The String and int literals are compile-time constants copied into every class that
 * reads them, so changing a value needs those classes recompiled. STATE, PRIORITY and SEVERITY are
 * not compile-time constants: they are read from TRAIL_FIELDS when the interface is initialised.
 */
package com.normenix.bean;

public interface Schema {

	public static final String	PROJECT_ID               = "project";
	public static final String	ENTRY_ID                  = "id";
	public static final String	PARENT_ID                = "parent";
	public static final String	SYNOPSIS                  = "synopsis";
	public static final String	FIELD_PREFIX             = "field_";
	public static final String	AUDIT_PREFIX             = "audit_";
	public static final int		CUSTOM_FIELDS            = 61;
	public static final int		CUSTOM_AUDIT_FIELDS      = 60;
	public static final String	DETAIL                    = "detail";
	public static final String	RESPONSE                 = "response";
	public static final String	CC_MAIL                  = "cc";
	/**
	 * Order matters: STATE, PRIORITY and SEVERITY take indices 3, 2 and 1, so reordering the array
	 * changes them, and category at index 0 has no named constant. The array itself can still be
	 * written to, but the three constants keep the strings read at initialisation.
	 */
	public static final String[]	TRAIL_FIELDS         = new String[] { "category", "severity", "priority", "state" };
	public static final String	STATE                     = TRAIL_FIELDS[3];
	public static final String	PRIORITY                 = TRAIL_FIELDS[2];
	public static final String	SEVERITY                 = TRAIL_FIELDS[1];
	public static final String	RESPONSIBLE               = "responsible";
	public static final String	DATE                      = "date";
	public static final String	LAST_MODIFIED           = "modified";
	public static final String	CLOSED_DATE              = "closed";
	/**
	 * AUTHOR and ORIGINAL_AUTHOR match the two names that Report.isUserField treats as user fields
	 * regardless of the field's own setting.
	 */
	public static final String	AUTHOR                   = "author";
	public static final String	ORIGINAL_AUTHOR          = "originator";
	public static final String	ORIGINAL_AUTHOR_GROUP   = "originator_group";
	public static final String	EDITOR                   = "editor";
	public static final String	ORIGINAL_RESPONSIBLE     = "original_responsible";
	public static final String	PREVIOUS_RESPONSIBLE     = "previous_responsible";
	public static final String	ARRIVED_DATE             = "arrived";
	public static final String	TIMESTAMP                = "timestamp";
	public static final String	RESPONSE_TIME           = "response_time";
	public static final String	RESOLUTION_TIME        = "resolution_time";
	public static final String	ASSIGNABLE               = "assignable";
	public static final String	IGNORE_CLOSED          = "ignore_closed";
	public static final String	ATTACHMENT              = "attachment";
	public static final String	DETAIL_NOTES           = "detail_notes";
	public static final String	RESPONSE_NOTES        = "response_notes";
	public static final String	AUDIT_TRAIL             = "trail";
	public static final String	ISSUE_VERSION           = "version";
	public static final String	ASSIGN                    = "assign";
	public static final String	CLOSE                     = "close";
	public static final String	DELETE                   = "delete";
	public static final String	SELECT                    = "select";
	public static final String	EDIT                      = "edit";
	public static final String	MOVE                      = "move";
	public static final String	QUERY                     = "query";
	public static final String	TO_PREFIX                 = "to:";
	public static final String	NO_EMAIL                  = "no_email";
	public static final String	TO_MAIL                  = "to";
	public static final String	SELECT_CC              = "select_cc";
	public static final String	BCC_MAIL                = "bcc";
	public static final String	EMAIL_GROUP_RESTRICT  = "email_group";
	public static final String	NO_CCMAIL               = "no_cc";
	public static final String	NOTES                     = "notes";
	public static final String	NOBODY                   = "nobody";
	public static final String	TimeAt                     = "time_at";

}
