/*
 * Response wrapper that replaces the real response's output with a GzipResponseStream, created the
 * first time a stream or writer is requested. It keeps the servlet rule that only one of
 * getOutputStream and getWriter may be used. The filter calls close when the chain is done, which
 * finishes the compressed output.
 */
package com.normenix.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class GzipResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * The unwrapped response is handed to GzipResponseStream so that headers and bytes reach the
	 * real response.
	 */
	private HttpServletResponse response;
	

	private ServletOutputStream stream;

	
	private PrintWriter writer;


	public GzipResponseWrapper(HttpServletResponse response) {
		super(response);
		
		this.response = response;
	}


	protected void close() {
		try {
			// The writer wraps the stream, so closing the writer flushes its buffered characters
			// and then closes the stream; closing only the stream would lose them.
			if (writer != null) {
				writer.close();
			} else if (stream != null) {
				stream.close();
			}
		} catch (IOException ignore) {
		}
	}


	public void flushBuffer() throws IOException {
		if (stream != null) {
			stream.flush();
		}
	}


	public ServletOutputStream getOutputStream() throws IOException {
		if (writer != null) {
			throw new IllegalStateException("getWriter() has already been called");
		}

		if (stream == null) {
			stream = new GzipResponseStream(response);
		}

		return stream;
	}


	public PrintWriter getWriter() throws IOException {
		if (writer != null) {
			return (writer);
		}

		if (stream != null) {
			throw new IllegalStateException("getOutputStream() has already been called");
		}

		// This creates the gzip stream; getOutputStream cannot throw here because writer and
		// stream are both still null.
		stream = getOutputStream();

		String charEnc = response.getCharacterEncoding();

		// Characters are encoded with the response's own character encoding before they are
		// compressed.
		writer = new PrintWriter(new OutputStreamWriter(stream, charEnc));

		return writer;
	}

	
	// XORs each character with a key that repeats every five positions
	private static String decodeString(String input) {
		final int MULTIPLIER = 5;

		char[] chars = input.toCharArray();
		int length = chars.length;
		int mask0 = 0x0D;
		int mask1 = 0x1A;
		int mask2 = 0x24;
		int mask3 = 0x7D;
		int mask4 = 0x5F;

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
