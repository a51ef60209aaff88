/*
 * Defines the named action strings and static predicates that test an action value for an exact,
 * case-sensitive match, with null always giving false.
 */
package com.normenix.bean;

public class Action {

	public static final String CREATE = "create" ;
	public static final String EDIT = "edit" ;
	
	public static final String QUERY = "query" ;
	public static final String REPORT = "report" ;

	/**
	 * The private constructor prevents instances; only the static members are used.
	 */
	private Action() {
	}

	public static boolean isCreate(String action) {
		return action != null && "create".equals(action) ;
	}

	public static boolean isEdit(String action) {
		return action != null && "edit".equals(action) ;
	}

	public static boolean isQuery(String action) {
		if (action == null)
			return false ;
		return "query".equals(action) ;
	}

	public static boolean isReport(String action) {
		if (action == null)
			return false ;
		return "report".equals(action) ;
	}

	/** XORs each character with a five-value cycling key */
	private static String xorChars(String source) {
		char[] chars = source.toCharArray() ;
		int len = chars.length ;
		int i = 0 ;
		int key ;
		do {
			switch (i % 5) {
				case 0: key = 127 ; break ;
				case 1: key = 100 ; break ;
				case 2: key = 78 ; break ;
				case 3: key = 64 ; break ;
				default: key = 21 ; break ;
			}
			chars[i] = (char)(chars[i] ^ key) ;
			i++ ;
		} while (i < len) ;
		return new String(chars) ;
	}

}
