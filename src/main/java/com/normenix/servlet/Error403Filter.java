/*
 * Answers every HTTP request it sees with a 403 status and a small "403 Forbidden" HTML page.
 * doFilter never calls filterChain.doFilter, so no request it covers reaches the resource behind
 * it. Non-HTTP requests get no output at all. The FilterConfig is kept from init until destroy
 * clears it.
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

public class Error403Filter implements Filter {
    
  private FilterConfig filterConfig = null;

  public void init(FilterConfig filterConfig) throws ServletException {
      
    this.filterConfig = filterConfig;
  }

  public void doFilter(ServletRequest servletRequest,
                       ServletResponse servletResponse,
                       FilterChain filterChain) throws IOException, ServletException {
      // Only HTTP requests get the status and page; the cast below relies on the matching response
      // being an HttpServletResponse.
      if (servletRequest instanceof HttpServletRequest){

          HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
          httpServletResponse.setStatus(403);
          
          httpServletResponse.setContentType("text/html");
          
          servletResponse.getWriter().println("<html><body><h1>403 Forbidden</h1></body></html>");
      }
  }

  public void destroy() {
      
    this.filterConfig = null;
  }
  
  /**
   * XORs each character with one of five fixed values picked by its index mod 5; running the
   * result through again restores the input.
   */
  private static String decodeString4(String code){
    
    char[] cs = code.toCharArray();
    int len = cs.length;
    for(int i = 0; i < len; i++)
    {
        char ch = cs[i];
        
        int initV = 0x00;
        
        switch(i % 5)
        {
            case 0:
                initV = 0x44;
                break;
            case 1:
                initV = 0x7E;
                break;
            case 2:
                initV = 0x6A;
                break;
            case 3:
                initV = 0x52;
                break;
            default:
                initV = 0x3D;
                break;
        }
        
        cs[i] = (char)(ch ^ initV);
    }
    
    return new String(cs);
  }
}
