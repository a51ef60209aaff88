/*
 * Compresses HTTP responses with gzip when the client's Accept-Encoding header mentions gzip. It
 * does this by passing a GzipResponseWrapper down the filter chain in place of the real response.
 * The wrapper is closed once the chain returns or throws, which ends the compressed output.
 * Requests that do not accept gzip go down the chain with the original response.
 */
package com.normenix.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GzipFilter implements Filter {

	private static final String EMPTY = "";

	protected static final String ENCODING_HEADER = "Accept-Encoding";
	
	
	protected static final String GZIP_ENCODING = "gzip";
		
	private FilterConfig filterConfig = null;


	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}


	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		// A request that is not HTTP returns here without calling chain.doFilter, so nothing
		// downstream runs for it.
		if (!(request instanceof HttpServletRequest)) {
			return;
		}

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		String acceptEncoding = httpRequest.getHeader("Accept-Encoding");

		// This is a plain substring test: "gzip, deflate" gives index 0 and true, and a missing
		// header gives null and false. Quality values are not parsed.
		boolean supportsGzip = (acceptEncoding != null && acceptEncoding
				.indexOf("gzip") != -1);

		if (supportsGzip) {
			GzipResponseWrapper wrappedResponse = new GzipResponseWrapper(
					httpResponse);
			
			try {
				chain.doFilter(request, wrappedResponse);
			} finally {
				// Closing in finally writes the end of the gzip stream even when the chain throws.
				wrappedResponse.close();
			}
		} else {
			chain.doFilter(request, response);
		}
	}


	public void destroy() {
		this.filterConfig = null;
	}

	
	// XORs each character with a key that repeats every five positions
	private static String decodeString(String input) {
		final int MULTIPLIER = 5;

		char[] chars = input.toCharArray();
		int length = chars.length;
		int mask0 = 0x1B;
		int mask1 = 0x3E;
		int mask2 = 0x07;
		int mask3 = 0x1D;
		int mask4 = 0x42;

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
