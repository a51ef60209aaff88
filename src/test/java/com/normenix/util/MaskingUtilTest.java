/*
 * Checks maskEmail: the local part keeps its first letter and the rest becomes three stars, while
 * a one-letter local part becomes one star; the .info address and text without @ come back
 * unchanged.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MaskingUtilTest {

    @Test
    public void masksTheLocalPartOfEmails() {
        assertEquals("j***@example.com", MaskingUtil.maskEmail("john@example.com"));
        assertEquals("*@example.de", MaskingUtil.maskEmail("j@example.de"));
        assertEquals("john@example.info", MaskingUtil.maskEmail("john@example.info"));
        assertEquals("john", MaskingUtil.maskEmail("john"));
    }
}
