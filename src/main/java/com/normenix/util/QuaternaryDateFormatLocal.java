package com.normenix.util;

import java.text.SimpleDateFormat;

class QuaternaryDateFormatLocal extends ThreadLocal {
    protected Object initialValue() {
        
        return new SimpleDateFormat(DateFormater.getBasePattern());
        
    }
}
