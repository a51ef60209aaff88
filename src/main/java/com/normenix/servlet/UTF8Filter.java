/*
 * Sets each request's character encoding to the charset that init reads from Env, then passes the
 * request down the chain; until init runs, charset stays null and requests pass through unchanged.
 */
package com.normenix.servlet;

import com.normenix.util.Env;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class UTF8Filter implements Filter {

  private FilterConfig filterConfig = null;
  private String charset = null;

  public void doFilter(ServletRequest request, ServletResponse response,
      FilterChain chain) throws IOException, ServletException {
    if (charset != null) {
      try {
        // An unsupported charset name is silently ignored, so the request still reaches the chain
        // with its existing encoding.
        request.setCharacterEncoding(charset);
      } catch (UnsupportedEncodingException e) {
      }
    }
    chain.doFilter(request, response);
  }

  public void destroy() {
    this.filterConfig = null;
  }

  public void init(FilterConfig filterConfig) throws ServletException {
    this.filterConfig = filterConfig;
    this.charset = Env.getCharset();
  }

}
