/*
 * Serves as the shared base for the application's servlets. It resolves the signed-in person from
 * the session, switches that person's current project, redirects back to an issue form that is
 * waiting for links, and builds localized error and warning texts. Settings read once at class
 * load sit in static fields shared by every subclass: context-path use, the relogin and logoff
 * targets, and the maximum post size. The public skipChecks and changeSetting flags live here too.
 * A null result from getPerson means there is no usable person. If the response was still open, it
 * has already been forwarded to the message page or written with the expired-session text.
 */
package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.Person;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.URLDecoder;
import com.normenix.util.URLEncoder;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class BaseServlet extends HttpServlet
{
    protected String getContextPath( HttpServletRequest request )
        throws IOException
    {
        // When the context.path property is false, every link built here starts at the server root
        // instead of the web application's context path.
        return noContextPath ? "" : request.getContextPath();
    }

    protected Person getPerson( HttpSession session, HttpServletRequest request,
                                HttpServletResponse response )
        throws ServletException, IOException
    {
        // A null text prefix selects the forward to the message page when no person is found.
        return getPerson( session, request, response, null );
    }

    protected Person getPerson( HttpSession session, HttpServletRequest request,
                                HttpServletResponse response, String textPrefix )
        throws ServletException, IOException
    {
        Person person = null;
        if ( session != null )
        {
            person = SessionUtil.getPerson( session );
        }
        if ( person == null )
        {
            StringBuffer sb = new StringBuffer( "No user in session  from " );
            // Inserting at offset 19 puts the session between the two spaces, giving "No user in
            // session <session> from <address> <user agent>".
            sb.insert( 19, session ).append( getRemoteUser( request ) );
            Log.warn( sb.toString() );
            if ( response != null )
            {
                // Nothing is sent once the response is committed, since a forward would then
                // throw. The caller still receives null.
                if ( ! response.isCommitted() )
                {
                    // Without a prefix, the request is forwarded to the message page with the
                    // login message, whose "{0}" becomes the login page URI. With a prefix, plain
                    // text made of the prefix plus the expired-session text is written instead.
                    if ( textPrefix == null )
                    {
                        StringBuffer uri = new StringBuffer( getContextPath(
                                                                 request ) ).append( "/" ).
                            append( "login.jsp" );
                        request.setAttribute(
                            "message",
                            StringUtil.replace( loginMessage, "{0}",
                                                uri.toString() ) );
                        request.getRequestDispatcher( "/message.jsp" ).
                            forward( request, response );
                    }
                    else
                    {
                        setTextResponseContentType( request, response );
                        response.getWriter().print( new StringBuffer().append( textPrefix ).append(
                            sessionExpiredText ).toString() );

                    }
                }
            }
        }
        if ( person != null )
        {
            // A non-administrator whose doSync returns false is also reported as null, but unlike
            // the missing-person case nothing is logged or sent.
            if ( ! person.isAdmin() && ! person.doSync() )
            {
                person = null;
            }
        }
        return person;
    }


    protected void setProject( HttpSession session, Person person, HttpServletRequest request )
        throws Exception
    {
        setProject( session, person, request.getParameter( "project" ) );
    }

    /**
     * Every failure becomes one Exception whose message is already localized. A null from
     * switchProject gives project.unavailable with the id, an InfoException gives the warning
     * prefix plus its message, and any other exception gives the error prefix, its message and the
     * error.report text.
     */
    protected void setProject( HttpSession session, Person person, String id )
        throws Exception
    {
        String result = null;
        try
        {
            if ( person.switchProject( id ) == null )
            {
                result = StringUtil.replace( MessageCode.get( "project.unavailable",
                    SessionUtil.getLanguage( session ) ), id );
            }
        }
        catch ( InfoException e )
        {
            Log.warn( "Cannot switch the project: " + e.toString() );
            result = new StringBuffer( MessageCode.get( "warning",
                SessionUtil.getLanguage( session ) ) ).append( " " ).append(  e.getMessage() ).toString();

        }
        catch ( Exception e )
        {
            result = new StringBuffer( MessageCode.get( "error",
                SessionUtil.getLanguage( session ) ) ).append( " " ).
                         append( e.getMessage() ).append( " " ).
                         append( MessageCode.get( "error.report", SessionUtil.getLanguage( session ) ) ).
                         toString();
            // Only this branch logs the whole exception; the InfoException branch logs its text
            // alone.
            Log.warn( e );
        }
        if ( result != null )
        {
            // The exception is thrown after the try block, so the handlers above cannot catch it
            // again.
            throw new Exception( result );
        }
    }

    protected void reLogin( HttpServletRequest request, HttpServletResponse response,
                            String userInfo )
            throws IOException
    {
        Log.warn( userInfo );
        // Without a relogin.url property, the redirect goes to login.jsp under the context path.
        // Otherwise it goes to the configured value exactly as given.
        if ( reLoginUrl == null )
        {
            response.sendRedirect( new StringBuffer().append( getContextPath( request ) ).append( "/login.jsp" ).
                                   toString() );
        }
        else
        {
            response.sendRedirect( reLoginUrl );
        }
    }

    protected String getRequestorProject( HttpSession session, String id )
    {
        IssueForm issueForm = SessionUtil.getIssueForm( session, id );
        // Returns null when the session holds no issue form under this id.
        return ( issueForm == null ? null : issueForm.getProjectId() );
    }

    protected void returnToRequestor( HttpSession session, String baseUrl,
                                      HttpServletResponse response,
                                      String id, Integer linkType, Issue linkedIssue )
        throws IOException
    {
        // In this single-link variant, the link type and issue are added to the form's current
        // field before the redirect.
        redirectToRequestor( session, baseUrl, response, id, linkType, linkedIssue, null );
    }

    protected void returnToRequestor( HttpSession session, String baseUrl,
                                      HttpServletResponse response,
                                      String id, Set issueLinks )
        throws IOException
    {
        // In this set variant, all links in the set are added to the form's current field.
        redirectToRequestor( session, baseUrl, response, id, null, null, issueLinks );

    }

    private void redirectToRequestor( HttpSession session, String baseUrl,
                                      HttpServletResponse response,
                                      String id, Integer linkType, Issue linkedIssue,
                                      Set issueLinks )
        throws IOException
    {
        boolean skip = skipChecks;
        IssueForm issueForm = SessionUtil.getIssueForm( session, id );
        // Without skipChecks, a missing form ends the method silently with no redirect, leaving
        // the response to the caller.
        if ( ! skip && issueForm == null )
        {
            return;
        }
        String field = issueForm.getCurrentObjectField();
        int requestorIssue = issueForm.getIssueId();
        // A link type takes precedence; the set is added only when no link type was given. Under
        // skipChecks, no single link is added.
        if ( ! skip && linkType != null )
        {
            issueForm.addLink( field, linkType, linkedIssue );
        }
        else if ( issueLinks != null )
        {
            issueForm.addLinks( field, issueLinks );
        }
        StringBuffer buffer = new StringBuffer( baseUrl );
        // The target is editissue.jsp when the form belongs to an existing issue (a nonzero id),
        // and newissue.jsp for a new issue or under skipChecks. For example, project P, form f7
        // and issue 12 give baseUrl/editissue.jsp?project=P&form=f7&issue=12&return=true.
        if ( skip )
        {
            buffer.append( "/newissue.jsp" ).append( '?' ).
                append( "project" ).append( '=' );
        }
        else if ( requestorIssue != 0 )
        {
            buffer.append( "/editissue.jsp" ).append( '?' ).
                append( "project" ).append( '=' );
        }
        else
        {
            buffer.append( "/newissue.jsp" ).append( '?' ).
                append( "project" ).append( '=' );
        }
        buffer.append( issueForm.getProjectId() ).
            append( '&' ).append( "form" ).append( '=' ).append( id );
        // The issue id and the return flag are appended only without skipChecks; the issue id also
        // needs to be nonzero.
        if ( ! skip )
        {
            if ( requestorIssue != 0 )
            {
                buffer.append( '&' ).append( "issue" ).append( '=' ).
                    append( Integer.toString( requestorIssue ) );
            }
            buffer.append( "&return=true" );
        }
        response.sendRedirect( buffer.toString() );

    }

    protected void logoff( HttpServletRequest request, HttpServletResponse response )
            throws IOException
    {
        // Uses the same fallback as reLogin, driven by the logoff.url property, but logs nothing.
        if ( logoffUrl == null )
        {
            response.sendRedirect(  new StringBuffer().append( getContextPath( request ) ).append(
                                    "/login.jsp" ).toString() );
        }
        else
        {
            response.sendRedirect( logoffUrl );
        }
    }

    protected String getMessageError( HttpSession session, Throwable t )
    {
        return getMessageError( SessionUtil.getLanguage( session ), t  );
    }

    protected String getMessageError( HttpSession session, String msg )
    {
        return getMessageError( SessionUtil.getLanguage( session ), msg  );
    }

    protected String getMessageError( String language, Throwable t )
    {
        return getMessageError( language, ( t == null ? null : t.getMessage() ) );
    }

    /**
     * Puts the localized "error" text and a space in front of the message. With a null msg, the
     * localized error.unknown text is used instead. isErrorMessage recognizes exactly this
     * prefix-and-space form.
     */
    protected String getMessageError( String language, String msg )
    {
        StringBuffer sb = new StringBuffer( MessageCode.get( "error", language ) );
        if ( msg != null )
        {
            sb.append( ' ' ).append( msg );
        }
        else
        {
            sb.append( " " ).append( MessageCode.get( "error.unknown", language ) );
        }
        return sb.toString();
    }

    protected String getMessageWarn( HttpSession session, Throwable t )
    {
        return getMessageWarn( SessionUtil.getLanguage( session ), t  );
    }

    protected String getMessageWarn( String language, Throwable t )
    {
        return getMessageWarn( language, ( t == null ? null : t.getMessage() ) );
    }

    protected String getMessageWarn( HttpSession session, String msg )
    {
        return getMessageWarn( SessionUtil.getLanguage( session ), msg  );
    }

    /**
     * Mirrors the error builder, using the "warning" prefix and the warning.unknown text for a
     * null msg.
     */
    protected String getMessageWarn( String language, String msg )
    {
        StringBuffer sb = new StringBuffer( MessageCode.get( "warning", language ) );
        if ( msg != null )
        {
            sb.append( ' ' ).append( msg );
        }
        else
        {
            sb.append( " " ).append( MessageCode.get( "warning.unknown", language ) );
        }
        return sb.toString();
    }

    protected String getMessage( Throwable t )
    {
        // t must not be null. A null message becomes an empty string, so callers can append the
        // result without a check.
        String msg = t.getMessage();
        if ( msg == null )
        {
            msg="";
        }
        return msg;
    }

    protected boolean isErrorMessage( HttpSession session, String msg )
    {
        if ( msg == null || msg.length()== 0 )
        {
            return false;
        }
        String language = SessionUtil.getLanguage( session );
        String prefix = MessageCode.get( "error", language );
        // The result is true when msg is exactly the localized error prefix, or the prefix
        // followed by a space. For example, the prefix plus "x" is not an error, while the prefix
        // plus " x" is.
        boolean isError = msg.startsWith( prefix );
        if ( isError )
        {
            if ( msg.length() > prefix.length() )
            {
                isError = msg.charAt( prefix.length() ) == ' ';
            }
        }
        return isError;
    }

    protected String encode( HttpServletRequest request, String msg )
    {
        // getSession(false) never creates a session, so the session passed on may be null.
        return encode( request.getSession( false ), msg );
    }

    protected String encode( HttpSession session, String msg )
    {
        // Returns whatever SessionUtil.setMessage returns; postError appends that same kind of
        // result to a redirect URL.
        return SessionUtil.setMessage( session, msg );
    }

    /**
     * This overload is told apart from the session overload only by the String type of its first
     * parameter. An unsupported encoding name falls back to the one-argument encode.
     */
    protected String encode( String enc, String value )
    {
        String encodedValue = null;
        try
        {
            encodedValue = URLEncoder.encode( value, enc );
        }
        catch ( UnsupportedEncodingException e )
        {
            encodedValue = URLEncoder.encode( value );
        }
        return encodedValue;
    }

    protected String decode( HttpServletRequest request, String value )
    {
        // The request's character encoding is passed through unchanged, and it can be null when
        // the request declares none.
        return decode( request.getCharacterEncoding(), value );
    }

    protected String decode( String enc, String value )
    {
        String decodedValue = null;
        try
        {
            decodedValue = URLDecoder.decode( value, enc );
        }
        catch ( UnsupportedEncodingException e )
        {
            decodedValue = URLDecoder.decode( value );
        }
        return decodedValue;
    }

    protected void setTextResponseContentType( HttpServletRequest request,
                                               HttpServletResponse response )
    {
        ServletUtil.setHtmlContentType( request, response, request.getCharacterEncoding() );
    }

    protected void setNoCache( HttpServletRequest request, HttpServletResponse response )
    {
        JspUtil.setCacheControl( request, response );
    }

    protected void postError( HttpSession session, HttpServletRequest request,
                              HttpServletResponse response, StringBuffer sb, String postType )
        throws IOException
    {
        String code = MessageCode.get( "post.incomplete", SessionUtil.getLanguage( session ) );
        // Logs the post type, the localized incomplete-post text, the remote address and user
        // agent, and the content length on separate lines.
        Log.warn( new StringBuffer( postType ).
                  append( ':' ).append( ' ' ).append( code ).
                  append( System.getProperty( "line.separator" ) ).
                  append( "Remote user: " ).append( getRemoteUser( request ) ).append(
                      System.getProperty( "line.separator" ) ).append(
                      "Content length: " ).append(
                      request.getContentLength() ).toString() );
        // Appends the stored message to the caller's sb, so the caller's buffer is changed as
        // well.
        response.sendRedirect( sb.append( SessionUtil.setMessage( session, code ) ).toString() );
    }

    protected String getUserAgent( HttpServletRequest request )
    {
        return request.getHeader( "User-Agent" );
    }

    protected String getRemoteAddr( HttpServletRequest request )
    {
        // The X-Forwarded-For header, when present, wins over the socket address and is returned
        // whole, so it may hold several addresses.
        String remoteAddr = request.getHeader( "X-Forwarded-For" );
        if ( remoteAddr == null )
        {
            remoteAddr = request.getRemoteAddr();
        }
        return remoteAddr;
    }

    protected String getRemoteUser( HttpServletRequest request )
    {
        return new StringBuffer().append( getRemoteAddr( request ) ).
               append( ' ' ).append( getUserAgent( request ) ).toString();
    }

    protected String getServerUrl( HttpServletRequest request )
    {
        StringBuffer requestURL = request.getRequestURL();
        // The request URL is cut before the first occurrence of the servlet path. For example, a
        // URL ending in /app/issue with servlet path /issue yields everything up to /app. The
        // result is null when the path is not found.
        int pos = requestURL.indexOf( request.getServletPath() );
        return ( pos != -1 ? requestURL.substring( 0, pos ) : null );
    }

    protected int getMaxPostSize()
    {
        return maxPostSize;
    }

    protected boolean isNotPostMethod( HttpServletRequest request )
    {
        // Any method except POST, compared ignoring case, counts as not POST; a null method also
        // does.
        return ! "POST".equalsIgnoreCase( request.getMethod() );
    }

    protected void methodNotAllowed( HttpServletRequest request, HttpServletResponse response )
    {
        setTextResponseContentType( request, response );
        // 405 is Method Not Allowed. Only the content type and the status are set, and no body is
        // written.
        response.setStatus( 405 );
    }

    protected boolean isValidRequest( HttpServletRequest request, HttpSession session )
    {
        // Passes the "token" request parameter, which may be null, to SessionUtil.validToken
        // together with the session.
        return SessionUtil.validToken( session, request.getParameter( "token" ) );
    }

    protected String getReferer( HttpServletRequest request )
    {
        return request.getHeader( "Referer" );

    }

    protected StringBuffer getPageUri( HttpServletRequest request, String page )
        throws  IOException
    {
        String contextPath = getContextPath( request );

        return new StringBuffer( contextPath ).append( page );
    }

    protected Map getParameterMap( HttpServletRequest request )
    {
        // Each parameter with at least one value is kept as name mapped to its full String[].
        // Names with no values are left out.
        Map parms = new HashMap();
        String key;
        Enumeration enumeration = request.getParameterNames();
        while ( enumeration != null && enumeration.hasMoreElements() )
        {
            key = ( String ) enumeration.nextElement();
            if ( key != null )
            {
                String[] values = request.getParameterValues( key );
                if ( values != null && values.length != 0 )
                {
                    parms.put( key, values );
                }
            }
        }
        return parms;
    }

    // Restores an obfuscated string literal.
    private static String xorDecode( String encoded )
    {
        char[] c = encoded.toCharArray();
        int i = 0;
        do
        {
            c[i] = (char) (c[i] ^ ((((i % 5)) == 0 ? 116 : (((i % 5)) == 1 ?
                    13 : (((i % 5)) == 2 ? 19 : (((i % 5)) == 3 ? 114 : 102))))));
            i++;
        }
        while (i < c.length);
        return new String(c);
    }


    protected static final String EMPTY = "";
    protected static final String BLANK = "";
    protected static final String NO_TEXT = "";
    protected static final String NO_VALUE = "";
    protected static final String EMPTY_TEXT = "";
    protected static final String EMPTY_VALUE = "";
    protected static final String EMPTY_STRING = "";
    protected static final String BLANK_TEXT = "";
    protected static final String BLANK_VALUE = "";
    protected static final String BLANK_STRING = "";
    protected static final String NO_STRING = "";
    protected static final String NOTHING = "";
    protected static final String EMPTY_NAME = "";
    protected static final String BLANK_NAME = "";
    protected static final String NO_NAME = "";
    protected static final String DEFAULT_VALUE = "";
    private static final String loginMessage = MessageCode.get( "login.expired" );
    private static final String EMPTY_MESSAGE = "";
    private static final String sessionExpiredText = MessageCode.get( "session.expired" );
    /**
     * The property defaults to true, so the context path is used unless context.path is explicitly
     * false.
     */
    private static final boolean noContextPath = ! SystemProperties.getPropertyAsBoolean( "context.path", true );
    private static final String reLoginUrl = SystemProperties.getProperty( "relogin.url" );
    private static final String logoffUrl = SystemProperties.getProperty( "logoff.url" );
    private static final String EMPTY_PATH = "";
    private static int maxPostSize;
    /**
     * This flag is public, mutable and shared by every subclass. When true, AdminServlet's
     * permission-named check grants only global administrators, and redirectToRequestor goes to
     * newissue.jsp without adding links or the issue and return parameters.
     */
    public static boolean skipChecks;
    public static boolean changeSetting;

    static
    {
        // Read once at class load. The default of -2 and any other non-positive value are kept as
        // they are. A positive value is taken as megabytes, so 10 becomes 10485760 bytes.
        maxPostSize = SystemProperties.getPropertyAsInteger(
                            "post.max.size" ,
                            -2 );
        if ( maxPostSize > 0 )
        {
            maxPostSize *= 1024 * 1024;
        }
    }
}
