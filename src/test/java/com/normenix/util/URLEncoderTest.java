/*
 * Compares the package's URLEncoder and URLDecoder with the JDK. The non-public manual coders are
 * reached by reflection, and their output must equal java.net.URLEncoder's for text with a space,
 * an ampersand, an umlaut and a surrogate pair. A truncated percent escape must be refused.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

public class URLEncoderTest {

    /**
     * Looks up a static (String, String) method by name, opens it whatever its access level and
     * invokes it with UTF-8 as the charset.
     */
    private static String call(Class cls, String name, String s) throws Exception {
        Method m = cls.getDeclaredMethod(name, new Class[] { String.class, String.class });
        m.setAccessible(true);
        return (String) m.invoke(null, new Object[] { s, "UTF-8" });
    }

    @Test
    public void manualCodersRoundTripLikeTheJdk() throws Exception {
        String text = "a b&\u00fc\ud83d\ude00";
        String encoded = call(URLEncoder.class, "encodeManually", text);
        assertEquals(java.net.URLEncoder.encode(text, "UTF-8"), encoded);
        assertEquals(text, call(URLDecoder.class, "decodeManually", encoded));
        assertEquals(text, URLDecoder.decode(URLEncoder.encode(text, "UTF-8"), "UTF-8"));
    }

    @Test
    public void manualDecoderRejectsABrokenEscape() throws Exception {
        try {
            call(URLDecoder.class, "decodeManually", "a%2");
            fail();
        } catch (InvocationTargetException e) {
            assertEquals(IllegalArgumentException.class, e.getCause().getClass());
        }
    }
}
