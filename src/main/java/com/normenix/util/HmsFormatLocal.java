/*
 * Gives each thread its own SimpleDateFormat, built on first get() from
 * DateFormater.getHmsPattern().
 */
package com.normenix.util;

import java.text.SimpleDateFormat;

class HmsFormatLocal extends ThreadLocal {
    protected Object initialValue() {
        
        return new SimpleDateFormat(DateFormater.getHmsPattern());
        
    }
}
