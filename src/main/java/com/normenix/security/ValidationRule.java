package com.normenix.security;

/**
 * A rule that passwords are checked against.
 */


interface ValidationRule {

 /**
  * The method that validate passwords.
  * 
  * @param pass the password to be validated
  * 
  * @return true iff passwords passes the rule.
  * 
  */

	public boolean passRule(String pass);

 /**
  * The method that returns the fail message of the rule.
  * 
  * @return the fail message to be displayed to users in case validation fails.
  * 
  */	

	public String failMessage();
}
