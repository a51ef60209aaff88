/*
 * Checks that ServletUtil.resetRequestParameter swaps the value of one query parameter, or drops
 * the parameter together with its separator when the new value is null.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServletUtilTest {

    @Test
    public void resetRequestParameterReplacesOrRemovesTheParameter() {
        String url = "/query?form=5&project=demo";
        assertEquals("/query?form=7&project=demo", ServletUtil.resetRequestParameter(url, "form", "7"));
        // removed with its separator; the next parameter takes the '?'
        assertEquals("/query?project=demo", ServletUtil.resetRequestParameter(url, "form", null));
        // Dropping the last parameter removes its leading '&' as well.
        assertEquals("/query?form=5", ServletUtil.resetRequestParameter("/query?form=5&project=demo", "project", null));
    }
}
