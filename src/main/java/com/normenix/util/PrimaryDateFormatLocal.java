package com.normenix.util;

import java.text.SimpleDateFormat;

class PrimaryDateFormatLocal extends ThreadLocal {
    protected Object initialValue() {
        
        return new SimpleDateFormat(DateFormater.getHmsPattern());
        
    }
}
