/*
 * Converts numeric strings between a display form and a storage form, parsing with one
 * NumberFormat and formatting with the other. Each thread takes its own format instances from the
 * two ThreadLocal holders, and cleanupThreadLocals releases them. Input that fails to parse comes
 * back unchanged.
 */
package com.normenix.util;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormater {

    private static final String prefixPlaceholder = "";
    private static final String suffixPlaceholder = "";
    private static final DecimalFormatSymbols usSymbols = new DecimalFormatSymbols(Locale.US);
    private static final Locale locale = Env.getLocale();
    /**
     * Read once at class load from the Env locale, so later locale changes are not seen.
     */
    private static final char decimalSeparator = new DecimalFormatSymbols(locale).getDecimalSeparator();

    private static final ThreadLocal uiFormatHolder = new NumberFormatLocal();
    private static final ThreadLocal dbFormatHolder = new DecimalFormatLocal();

    private static NumberFormat dbFormat() {
        return (NumberFormat)dbFormatHolder.get();
    }

    private static NumberFormat uiFormat() {
        return (NumberFormat)uiFormatHolder.get();
    }

    public static String ui2db(String ts) {
        if (ts == null)
            return null;
        ts = ts.trim();
        // Null or blank input gives null; unparseable input is returned trimmed.
        if (ts.length() == 0)
            return null;
        try {
            Number d = uiFormat().parse(ts);
            return dbFormat().format(d);
        } catch (Exception e) {
        }
        return ts;
    }

    /**
     * Unlike ui2db, input is not trimmed, and blank input comes back as it is.
     */
    public static String db2ui(String ts) {
        if (ts != null) {
            try {
                Number d = dbFormat().parse(ts);
                return uiFormat().format(d);
            } catch (Exception e) {
            }
        }
        return ts;
    }

    public static char getDecimalSeparator() {
        return decimalSeparator;
    }

    public static void cleanupThreadLocals() {
        try {
            ThreadUtil.cleanupThreadLocals(new ThreadLocal[] { uiFormatHolder, dbFormatHolder });
        } catch (Exception e) {
        }
    }

    static Locale getLocale() {
        return locale;
    }

    static DecimalFormatSymbols getUsSymbols() {
        return usSymbols;
    }

}
