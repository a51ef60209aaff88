/*
 * Static helpers that throw InfoException with the given message: doAssert only when the assertion
 * is false, alert always.
 */
package com.normenix.persistence;

import com.normenix.util.InfoException;

public class Assert {

    public static final void doAssert(boolean assertion, String msg)
            throws InfoException {
        if (!assertion) {
            throw new InfoException(msg);
        }
    }

    public static final void alert(String msg) throws InfoException {
        throw new InfoException(msg);
    }

}
