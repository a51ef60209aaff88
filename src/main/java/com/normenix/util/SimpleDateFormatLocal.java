package com.normenix.util;

import java.text.SimpleDateFormat;

class SimpleDateFormatLocal extends ThreadLocal {
    protected Object initialValue() {
        
        return new SimpleDateFormat(DateFormater.getRfc822Pattern());
        
    }
}
