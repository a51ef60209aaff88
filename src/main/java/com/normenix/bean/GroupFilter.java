/*
 * Holds two shared string identifiers, one for groups, one for users.
 */
package com.normenix.bean;

public class GroupFilter {
	
	public static final String GROUPS_ID = "groups";
	public static final String USERS_ID = "users";
}
