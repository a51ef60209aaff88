/*
 * Gives each thread its own SimpleDateFormat, built on first get() from
 * DateFormater.getHmPattern().
 */
package com.normenix.util;

import java.text.SimpleDateFormat;

class HmFormatLocal extends ThreadLocal {
    protected Object initialValue() {
        
        return new SimpleDateFormat(DateFormater.getHmPattern());
        
    }
}
