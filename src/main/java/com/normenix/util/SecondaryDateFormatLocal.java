package com.normenix.util;

import java.text.SimpleDateFormat;

class SecondaryDateFormatLocal extends ThreadLocal {
    protected Object initialValue() {
        
        return new SimpleDateFormat(DateFormater.getHmPattern());
        
    }
}
