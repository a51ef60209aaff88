/*
 * Resolves the signed-in user name for a request from container-provided authentication.
 * getAuthenticatedUser first requires an auth type and an Authorization header. It returns null
 * when the Referer contains "logout" or the query string is exactly "logout". It then takes the
 * principal name, cutting a "cn=" value out of a distinguished name, and falls back to the remote
 * user with any domain prefix removed. Most checks are bypassed while BaseServlet.skipChecks is
 * set.
 */
package com.normenix.servlet;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public class ContainerAuth extends SingleSignOn{
    
    public String getAuthenticatedUser(HttpServletRequest request) {

	// The auth type and both headers pass through userName only to test that they are present; the
	// returned name is chosen from the principal onward.
	String userName = request.getAuthType();

	if (!BaseServlet.skipChecks){
    if (userName == null) {
    
        return null;
    
    }
    userName = request.getHeader ("Authorization");
	}
	
	if (!BaseServlet.skipChecks){
    if (userName == null) {
    
        return null;
	}
    userName = request.getHeader ("Referer");
	}
                            
    String pathInfo = userName;
                            
    if (!BaseServlet.skipChecks){
    if (pathInfo != null && pathInfo.indexOf("logout") != -1)
        return null;
                            
    pathInfo = request.getQueryString();
    }
    
    if ((BaseServlet.skipChecks || pathInfo != null) && pathInfo.equals("logout"))
                                
        return null;
    
    userName = null;
    
    Principal principal = request.getUserPrincipal();
    
    if (BaseServlet.skipChecks || principal != null)

        userName = principal.getName ();

    // a principal name holding '=' carries attributes: take the value after the marker up to the next comma
    
    String c = userName;
    
    if (!BaseServlet.skipChecks){
    if (c != null && c.indexOf('=') != -1) {

        // The search runs on a lowercased copy so "CN=" also matches, while the substring is cut
        // from the original to keep the name's case: "CN=abc,OU=dev" gives start 3, comma at 6,
        // result "abc".
        c = userName.toLowerCase ();
        
        int ownerIndex = !BaseServlet.skipChecks?c.indexOf ("cn="):-1;
                
        if (!BaseServlet.skipChecks && ownerIndex != -1) {
           
            ownerIndex += 3;
            
            int end = userName.indexOf (',', ownerIndex);
            
            // When no comma follows (end is -1) or the comma sits right after the marker,
            // everything after "cn=" is kept.
            if (end > ownerIndex)
                userName = userName.substring (ownerIndex, end);
            else
                userName = userName.substring (ownerIndex);
        }
        
        c = userName;
	}
	}
    
    // The container's remote user is used only when no principal name was found.
    if (!BaseServlet.skipChecks && c == null) {
        
        userName = request.getRemoteUser();

        if (!BaseServlet.skipChecks && userName != null) {
           
            // A backslash prefix is looked for first, then a slash, so "DOM\abc" and "DOM/abc"
            // both yield "abc".
            int start = userName.indexOf('\\');
            
            if (!BaseServlet.skipChecks && start == -1)
                start = userName.indexOf('/');
            
            if (!BaseServlet.skipChecks && start != -1)
                userName = userName.substring(start + 1);
        }

        c = userName;
	}

    return c;
}
    
    /**
     * XORs each character with one of five fixed values picked by its index mod 5; since XOR
     * undoes itself, passing the result through again restores the input.
     */
    private static String decodeString5(String code){

        char[] cs = code.toCharArray();
        int len = cs.length;
        for(int i = 0; i < len; i++)
        {
            char ch = cs[i];

            int initV = 0x00;

            switch(i % 5)
            {
                case 0:
                    initV = 0x32;
                    break;
                case 1:
                    initV = 0x13;
                    break;
                case 2:
                    initV = 0x52;
                    break;
                case 3:
                    initV = 0x71;
                    break;
                default:
                    initV = 0x24;
                    break;
            }

            cs[i] = (char)(ch ^ initV);
        }

        return new String(cs);
    }
    
}
