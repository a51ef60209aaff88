/*
 * Application name and lowercase database vendor names as shared string constants.
 */
package com.normenix.persistence;

public interface Constants {

    public static final String APP_NAME = "normenix";
    
    // DB vendors' name
    public static final String ORACLE = "oracle";
    
    public static final String MYSQL = "mysql";
}
