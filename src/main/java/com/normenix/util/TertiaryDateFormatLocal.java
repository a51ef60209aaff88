package com.normenix.util;

import java.text.SimpleDateFormat;

class TertiaryDateFormatLocal extends ThreadLocal {
    protected Object initialValue() {
        
        return new SimpleDateFormat(DateFormater.getFPattern());
        
    }
}
