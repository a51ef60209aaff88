/*
 * Orders string arrays by their first element using the default-locale Collator, placing null
 * arrays and arrays whose first element is null after all others.
 */
package com.normenix.servlet;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

/**
 * String array Comparator.  Null compatible.
 */
class StringArrayComparator implements Comparator, Serializable {

    private static final Collator collator = Collator.getInstance();

    StringArrayComparator() {
    }

    public int compare(Object a, Object b) {
        // Null sorts after non null.
        // Null compares equals to null.
        String[] sa = (String[]) a;
        String[] sb = (String[]) b;

        if (sa == null)
            return sb != null ? 1 : 0;
        else if (sb == null)
            return -1;

        // Only element 0 takes part in the ordering; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        if (sa[0] == null)
            return sb[0] != null ? 1 : 0;
        else if (sb[0] == null)
            return -1;

        return collator.compare(sa[0], sb[0]);
    }
}
