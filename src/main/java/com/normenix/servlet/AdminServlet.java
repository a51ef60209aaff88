/*
 * Adds the permission checks used by the administration pages on top of the person servlet.
 * doDenied forwards a localized refusal to the message page. The two isPermitted overloads decide
 * access from the person's global administrator flag, project administrator flag, project list and
 * access code for the given project. Only the overload that takes a permission name consults the
 * shared BaseServlet.skipChecks flag and grants "view" to everyone.
 */
package com.normenix.servlet;

import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet class that directly extends Person Servlet and adds the permission
 * checks used by the administration pages.
 */

public class AdminServlet extends PersonServlet
{
    protected void doDenied( HttpSession session, HttpServletRequest request, HttpServletResponse response,
                             String id )
        throws ServletException, IOException
    {                      
        // The refusal text is looked up in the session's language, then passed with the id to
        // StringUtil.replace before it is stored as the request attribute.
        String code = MessageCode.get( "admin.denied", SessionUtil.getLanguage( session ) );

        code = StringUtil.replace( code, id );

        request.setAttribute( "message", code );

        // The forward reuses the same request, so the "message" attribute set above goes with it.
        // The response must not be committed yet, or the forward throws.
        request.getRequestDispatcher( "/message.jsp" ).forward(
            request, response );
    }

    protected boolean isPermitted( Person person, Project project, String permission )
    {
        boolean admin = person.isAdmin();
        // When set, only global administrators are permitted.
        if ( BaseServlet.skipChecks )
        {
            return admin;
        }
        // This check comes before the project branch, so "view" is granted to any person even when
        // project is null. Past the skipChecks test, a null permission would throw in equals for a
        // non-administrator.
        if ( admin || permission.equals( "view" ) )
        {
            return true;
        }
        // Only a project administrator with a non-null project goes further; every other
        // non-administrator ends at false.
        if ( project != null && person.isProjectAdmin() )
        {            
            // Project administrators are refused these permissions.
            if ( permission.equals( "user" ) )
            {
                return false;
            }
            else if ( permission.equals( "group" ) )
            {
                return false;
            }
            else if ( permission.equals( "mailbox" ) )
            {
                return false;
            }
            else if ( permission.equals( "holiday" ) )
            {
                return false;
            } 
            else if ( permission.equals( "license" ) )
            {
                return false;
            }
            else if ( person.getProjectList().contains(
                          project.getId() ) )
            {
                // Any permission other than the five refused names needs the project's id in the
                // person's own project list and the access code "change" for that project. Any
                // other code falls through to false.
                if ( "change".equals( person.getAccessCode(
                                                  project ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the same project rule as the overload above, but without a permission name. A global
     * administrator always passes, skipChecks is not consulted, and "view" gets no special
     * treatment.
     */
    protected boolean isPermitted( Person person, Project project )
    {
        if ( person.isAdmin() )
        {
            return true;
        }
        if ( project != null && person.isProjectAdmin() )
        {
            if ( person.getProjectList().contains(
                         project.getId() ) )
            {
                if ( "change".equals( person.getAccessCode(
                                                  project ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    protected static final String EMPTY_KEY = "";

    // Restores an obfuscated string literal.
    private static String xorDecode4( String encoded )
    {
        char[] c = encoded.toCharArray();
        int i = 0;
        do
        {
            // Each character is XORed with one of five keys, picked by its index modulo 5, so
            // indexes 0 and 5 share a key. Running the output through again gives back the input.
            c[i] = ( char ) ( c[i] ^ ( ( ( i % 5 ) ) == 0 ? 106 : ( ( ( i % 5 ) ) == 1 ? 33
                : ( ( ( i % 5 ) ) == 2 ? 61 : ( ( ( i % 5 ) ) == 3 ? 55 : 124 ) ) ) ) );
            i++;
        }
        while ( i < c.length );
        return new String( c );
    }     
}
