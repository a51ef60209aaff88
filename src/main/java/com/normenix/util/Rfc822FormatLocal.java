/*
 * Gives each thread its own SimpleDateFormat, built on first get() from
 * DateFormater.getRfc822Pattern().
 */
package com.normenix.util;

import java.text.SimpleDateFormat;

class Rfc822FormatLocal extends ThreadLocal {
    protected Object initialValue() {
        
        return new SimpleDateFormat(DateFormater.getRfc822Pattern());
        
    }
}
