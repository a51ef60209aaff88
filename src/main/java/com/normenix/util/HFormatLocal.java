/*
 * Gives each thread its own SimpleDateFormat, built on first get() from
 * DateFormater.getHPattern().
 */
package com.normenix.util;

import java.text.SimpleDateFormat;

class HFormatLocal extends ThreadLocal {
    protected Object initialValue() {
        
        return new SimpleDateFormat(DateFormater.getHPattern());
        
    }
}
