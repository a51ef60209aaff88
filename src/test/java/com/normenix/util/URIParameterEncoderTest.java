/*
 * Round-trips a file name holding accented letters, a space and a plus sign through
 * URIParameterEncoder, with URL decoding in between.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URIParameterEncoderTest {

    @Test
    public void roundTripsThroughBase64() throws Exception {
        String name = "r\u00e9sum\u00e9 v1+2.doc";
        String encoded = URIParameterEncoder.encode(name, "UTF-8");
        // A '+' left in the encoded text would turn into a space under URL decoding and break the
        // round trip.
        assertEquals(-1, encoded.indexOf('+'));
        // the servlet gets the parameter URL-decoded
        assertEquals(name, URIParameterEncoder.decode(URLDecoder.decode(encoded, "UTF-8"), "UTF-8"));
    }
}
