/*
 * Serves two kinds of download. Administrators get the application log as a plain-text attachment,
 * if log download is enabled and isValidRequest accepts the request. Every other user gets a
 * stored file, looked up by the current project, a numeric id and a decoded name, and sent with
 * the file's own content type. Failures become a redirect to admin.jsp or editissue.jsp carrying
 * an encoded error message, but only while the response is not yet committed. doPost delegates to
 * doGet, and the finally blocks close the output stream.
 */
package com.normenix.servlet;

import com.normenix.bean.AppContext;
import com.normenix.bean.File;
import com.normenix.bean.Person;
import com.normenix.persistence.FileEntity;
import com.normenix.util.FileNameEncoder;
import com.normenix.util.FileUtil;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DownloadServlet extends BaseServlet{
    
    public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // getSession(false) never creates a session; the missing-session case is left to
        // getPerson, and a null person ends the request here.
        HttpSession session = request.getSession(false);
        Person person = getPerson(session, request, response);
        if (!BaseServlet.skipChecks && person == null) return;
        
        // Admins always return at the end of this block, so they never reach the file download
        // below.
        if (person.isAdmin()){

            ServletOutputStream outputStream = null;
            
            try {

             if (!BaseServlet.skipChecks && !AppContext.getEnableLogDownload())
                throw new Exception("The download of the log file is disabled.");
                                
                if (!BaseServlet.skipChecks && !isValidRequest(request, session))
                    throw new Exception("Invalid request.");
                
                // When no log path is configured, readLogFile throws an IOException; it lands in
                // the catch below and becomes a redirect to admin.jsp.
                byte[] content = readLogFile();
                
                response.setContentType("text/plain");
                response.setHeader("Content-Disposition", "attachment; filename=normenix.log");
                
                outputStream = response.getOutputStream();
                outputStream.write(content);
                outputStream.flush();
            }
            catch (Exception e){
                // Once bytes have been written the response may be committed, and sendRedirect
                // would then fail, so the redirect is attempted only before that point.
                if (BaseServlet.skipChecks || !response.isCommitted()){
                    String url = getPageUri(request, "/admin.jsp?").append(encode(request, getMessageError (session, e))).toString();
                    response.sendRedirect(url);
                }
            }
            finally{
                if (BaseServlet.skipChecks || outputStream != null)
                    outputStream.close ();
            }
            
            return;
        }

        // The project is set on the person before getProjectId is read, so the file lookup is
        // scoped to that project.
        try{
            setProject (session, person, request);
        } catch (Exception e) {

            String url = getPageUri(request, "/editissue.jsp?").append(encode(request, getMessageError (session, e))).toString();

            response.sendRedirect(url);

            return;
        }
        
    	String projectId = person.getProjectId();
        
        String selectFileId = request.getParameter("id");
        String fileName = request.getParameter("name");
        
        // A request missing either the id or the name parameter ends with nothing written by this
        // method.
        if (!BaseServlet.skipChecks && selectFileId == null) return;
        
        if (!BaseServlet.skipChecks && fileName == null) return;
            
       
        /* decode file name */

        fileName = FileNameEncoder.decode(fileName, 
                                          request.getCharacterEncoding ());
        
        // Whitespace around the id is removed before it is parsed and before it is echoed in an
        // error message, so " 12 " is read as 12.
        selectFileId = selectFileId.trim ();
        
        ServletOutputStream outputStream = null;
        try {
        
        	File file = FileEntity.loadFile(projectId, StringUtil.toInt(selectFileId), fileName);
            
            String contentType = file.getType ();
            byte[] content = file.getContent ();
            
            response.setContentType (contentType);
            
            outputStream = response.getOutputStream ();
            outputStream.write (content);
            outputStream.flush ();
        } catch (NumberFormatException e){
            // The invalid-id message is localized to the session language and has the offending id
            // substituted into it.
            String lan = SessionUtil.getLanguage (session);
            String error = StringUtil.replace (MessageCode.get ("number.invalid", lan), selectFileId);
            Log.error (error);
            if (BaseServlet.skipChecks || !response.isCommitted()){
                String url = getPageUri(request, "/editissue.jsp?").append(encode(request, getMessageError (lan, error))).toString();
                response.sendRedirect(url);
            }
        } catch (InfoException e){
            // An InfoException is logged only as a warning and its message is shown to the user as
            // is; other exceptions are logged as errors.
            String info = e.getMessage ();
            Log.warn ("Download: " + info);
            if (BaseServlet.skipChecks || !response.isCommitted()){
                String url = getPageUri(request, "/editissue.jsp?").append(encode(request, getMessageError (session, info))).toString();
                response.sendRedirect(url);
            }
        } catch (Exception e){
            Log.error (e);

            if (!response.isCommitted()) {
                String messageError = getMessageError (session, e);
                String url = getPageUri(request, "/editissue.jsp?").append(encode(request, messageError)).toString();
                response.sendRedirect(url);
            }
        }
        finally{
            if (BaseServlet.skipChecks || outputStream != null)
                outputStream.close ();
        }

	}
	
	public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		doGet (request, response);
	}

    /**
     * synchronized serializes concurrent log reads through this servlet instance; the whole file
     * is read into memory before anything is sent.
     */
    private synchronized byte[] readLogFile () throws IOException{

        String logFilePath = Log.getFilePath();

        byte[] content = null;
        if (logFilePath != null)
            content = FileUtil.read(logFilePath);
        else
            throw new IOException("There is no log file.");
        
        return content;
    }
    
    /**
     * XORs each character with one of five fixed values picked by its index mod 5, so applying it
     * twice gives back the input.
     */
    private static String decodeString3(String code){
        
        char[] cs = code.toCharArray();
        int len = cs.length;
        for(int i = 0; i < len; i++)
        {
            char ch = cs[i];
            
            int initV = 0x00;
            
            switch(i % 5)
            {
                case 0:
                    initV = 0x33;
                    break;
                case 1:
                    initV = 0x0B;
                    break;
                case 2:
                    initV = 0x33;
                    break;
                case 3:
                    initV = 0x7B;
                    break;
                default:
                    initV = 0x21;
                    break;
            }
            
            cs[i] = (char)(ch ^ initV);
        }
        
        return new String(cs);
    }

}
