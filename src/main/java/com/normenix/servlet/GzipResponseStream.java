/*
 * Servlet output stream that writes through a GZIPOutputStream over the real response stream and
 * adds a Content-Encoding gzip header. If the response is already committed, it writes straight to
 * the raw stream instead. The target is chosen once, in the constructor.
 */
package com.normenix.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class GzipResponseStream extends ServletOutputStream {

	private HttpServletResponse response;

	private OutputStream out;


	public GzipResponseStream(HttpServletResponse response) throws IOException {
		this.response = response;
		
		// The target is opened eagerly, so the committed check happens when the stream is created,
		// not at the first write.
		getGzipStream();
	}


	public void close() throws IOException {
		// Every method checks out because it stays null when the raw stream could not be obtained;
		// writes, flush and close then do nothing.
		if (out != null) {
			out.close();
		}
	}


	public void flush() throws IOException {
		if (out != null) {
			out.flush();
		}
	}


	public void write(int b) throws IOException {
		// The int is cast to byte, keeping its low 8 bits, so 0x141 is written as 0x41.
		if (out != null) {
			out.write((byte) b);
		}
	}


	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}


	public void write(byte[] b, int off, int len) throws IOException {
		if (out != null) {
			out.write(b, off, len);
		}
	}


	private OutputStream getGzipStream() throws IOException {
		if (out == null) {
			// a committed response can no longer take headers, so it is written uncompressed
			if (response.isCommitted()) {
				try {
					// Per the servlet API, an IllegalStateException here means the response's
					// writer was already taken, and out then stays null.
					out = response.getOutputStream();
				} catch (IllegalStateException ignore) {
				}
			} else {
				response.addHeader("Content-Encoding", "gzip");

				out = new GZIPOutputStream(response.getOutputStream());
			}
		}

		return out;
	}

	
	// XORs each character with a key that repeats every five positions
	private static String decodeString(String input) {
		final int MULTIPLIER = 5;

		char[] chars = input.toCharArray();
		int length = chars.length;
		int mask0 = 0x39;
		int mask1 = 0x1E;
		int mask2 = 0x75;
		int mask3 = 0x1C;
		int mask4 = 0x75;

		int index = 0;
		do {
		    int mask;
		    switch (index % MULTIPLIER) {
		        case 0: mask = mask1; break;
		        case 1: mask = mask2; break;
		        case 2: mask = mask3; break;
		        case 3: mask = mask4; break;
		        default: mask = mask0; break;
		    }
		    chars[index] = (char) (chars[index] ^ mask);
		    index++;
		} while (index < length);

		return new String(chars);
	}
}
