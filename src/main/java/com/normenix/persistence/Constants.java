package com.normenix.persistence;

public interface Constants {

    public static final String APP_NAME = "";
    
    // DB vendors' name
    public static final String ORACLE = "";
    
    public static final String MYSQL = "";
}
