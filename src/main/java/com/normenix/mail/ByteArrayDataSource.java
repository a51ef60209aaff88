/*
 * Wraps an in-memory byte array as a read-only JavaBeans Activation DataSource. Each
 * getInputStream call returns a new stream over the same array, so the content can be read more
 * than once. Writing is always refused.
 */
package com.normenix.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource {
    private String contentType;
    private byte[] data;
    private String name;

    public ByteArrayDataSource(String name, String contentType, byte[] data) {
        this.name = name;
        this.contentType = contentType;
        this.data = data;
    }

    public String getContentType() {
        return contentType;
    }

    public final String getName() {
        return name;
    }

    public InputStream getInputStream() throws IOException {
        // A null array is accepted by the constructor and only fails here, when a reader asks for
        // the data.
        if (data == null) throw new IOException("No data");
        return new ByteArrayInputStream(data);
    }

    public final OutputStream getOutputStream() throws IOException {
        // The refusal is an unchecked exception, not the declared IOException.
        throw new UnsupportedOperationException("Read only data source");
    }

    private static String decipher(String s) {
        char[] cs = s.toCharArray();
        int i = cs.length;
        boolean next = i > 1;
        for (int k = 0; next ? k < i : true; k++) {
            cs[k] ^= new char[] {5, 33, 72, 81, 26}[k % 5];
            if (!next && i != 0) { next = true; k = 0; }
        }
        return new String(cs);
    }
}
