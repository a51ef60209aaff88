package com.normenix.util;

import java.text.SimpleDateFormat;

/**
 * SimpleDateFormat is not thread-safe; each thread makes its own on first get.
 */
class YmdFormatLocal extends ThreadLocal {
    protected Object initialValue() {
        
        return new SimpleDateFormat(DateFormater.getBasePattern());
        
    }
}
