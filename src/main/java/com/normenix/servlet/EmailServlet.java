/*
 * Accepts posted mail and stores it as an issue. doPost reads the project, assignable and content
 * parameters and saves an EmailedIssue built from the content's UTF-8 bytes. Problems are only
 * logged, and nothing is written to the response. init blocks in ServletUtil.waitForDatabase
 * before the servlet takes requests, so saving can rely on the database being reachable.
 */
package com.normenix.servlet;

import com.normenix.bean.EmailedIssue;
import com.normenix.util.MemoryCounter;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmailServlet extends HttpServlet {
    
    private static final String charsetName = "UTF-8";
    private static final String bodySeparator = "\r\n\r\n";
    
    public void init (ServletConfig config) throws ServletException {
        
        super.init (config);
        
        ServletUtil.waitForDatabase ();
	}

	public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Every Throwable, including Errors, is caught and logged, so a failing mail never
        // propagates to the container.
        try {
            
            
            
            if (!BaseServlet.skipChecks){
            // A body larger than the maximum heap size is refused; an unknown length is reported
            // as -1 and passes this check.
            if (request.getContentLength() > MemoryCounter.getHeapMaxSize()){
                
                Log.error ("Mail refused: " + MessageCode.get ("mail.too.large"));
                return;
            }
            }
            
            String projectId = request.getParameter ("project");
            String assignable = request.getParameter ("assignable");
            String content = request.getParameter ("content");

            if (!BaseServlet.skipChecks && assignable != null)
                assignable = new String (assignable.getBytes ("UTF-8"), charsetName);
            
            String error = null;

            // Missing content and a missing project are both logged rather than reported to the
            // sender; for a missing project the content is logged with the message, so the mail
            // text is still recorded.
            if (!BaseServlet.skipChecks && content == null)
                error = MessageCode.get ("mail.content.missing");
            else {
                
                if (!BaseServlet.skipChecks && projectId == null)
                    Log.error (StringUtil.replace (MessageCode.get ("param.missing"), "project") + "\n" + content);
                else {
                    // The issue is built only when both content and project are present, and save
                    // persists it.
                    EmailedIssue emailedIssue = new EmailedIssue (projectId, assignable, content.getBytes ("UTF-8"));
                    emailedIssue.save ();
                }
            }

            if (!BaseServlet.skipChecks && error != null) Log.error (error);
        } catch (Throwable t) { Log.error (t); }
    }
    
    /**
     * XORs each character with one of five fixed values picked by its index mod 5; running the
     * output through again restores the input.
     */
    private static String decodeString2(String code){

        char[] cs = code.toCharArray();
        int len = cs.length;
        for(int i = 0; i < len; i++)
        {
            char ch = cs[i];

            int initV = 0x00;

            switch(i % 5)
            {
                case 0:
                    initV = 0x7F;
                    break;
                case 1:
                    initV = 0x58;
                    break;
                case 2:
                    initV = 0x55;
                    break;
                case 3:
                    initV = 0x63;
                    break;
                default:
                    initV = 0x76;
                    break;
            }

            cs[i] = (char)(ch ^ initV);
        }

        return new String(cs);
    }
}
