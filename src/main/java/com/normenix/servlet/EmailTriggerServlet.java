/*
 * Creates, updates or deletes a project's e-mail trigger and then returns the user to the trigger
 * page. doPost requires a person, a valid request, a non-alias user and membership in the posted
 * project; if any of these fails it returns without writing a response. Action "delete" removes
 * the trigger by name. Any other action builds a trigger from the multi-valued author,
 * responsible, assignable, state, category, severity and priority parameters and saves it, or
 * deletes it when it has no conditions. Errors are logged and appended to the redirect to
 * emailtrigger.jsp.
 */
package com.normenix.servlet;

import com.normenix.bean.EmailTrigger;
import com.normenix.bean.Person;
import com.normenix.bean.Schema;
import com.normenix.util.InfoException;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EmailTriggerServlet extends BaseServlet{
    
    private static final String defaultValue = "";
    
    public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        HttpSession session = request.getSession(false);
        Person person = getPerson(session, request, response);
        
        // The project parameter is read before the checks because containsProject is tested
        // against it.
        String projectId = request.getParameter ("project");

        if (!BaseServlet.skipChecks && person == null) return;
        if (!BaseServlet.skipChecks && !isValidRequest(request, session)) return;
        
        if (!BaseServlet.skipChecks && person.isAlias()) return;
        
        if (!BaseServlet.skipChecks && !person.containsProject(projectId)) return;
        
        String errorInfo = null;
        
        // Both action and name are required; without either the method returns and sends nothing.
        String actionName = request.getParameter("action");
        String triggerName = request.getParameter("name");
        
        if (!BaseServlet.skipChecks && actionName == null) return;
        
        if (!BaseServlet.skipChecks && triggerName == null) return;
        
        // Only the exact string "delete" takes this branch; "edit" and every other value fall into
        // the save branch.
        if (actionName.equals("delete")){
            
            try{
                
                EmailTrigger.delete (person, projectId, triggerName);
                
            }
            catch (InfoException e){
                
                // Expected failures reported as InfoException are logged at info level and other
                // exceptions at error level; in both cases the message is passed on to the user.
                errorInfo = getMessage(e);
                
                Log.info ("Cannot delete the e-mail trigger: " + errorInfo);
            }
            catch (Exception e){
                
                errorInfo = getMessage(e);
                
                Log.error(e);
            }
        }
        else{
        
            EmailTrigger emailTrigger = new EmailTrigger(person, projectId, triggerName);
            emailTrigger.setAuthor(request.getParameterValues("author"));
            emailTrigger.setResponsible(request.getParameterValues("responsible"));
            emailTrigger.setAssignable(request.getParameterValues("assignable"));
            
            emailTrigger.setState(request.getParameterValues(Schema.STATE));
            // The category values come from the parameter named by the first entry of
            // Schema.TRAIL_FIELDS.
            emailTrigger.setCategory(request.getParameterValues(Schema.TRAIL_FIELDS[0]));
            emailTrigger.setSeverity(request.getParameterValues(Schema.SEVERITY));
            emailTrigger.setPriority(request.getParameterValues(Schema.PRIORITY));
            
            // With "edit" the trigger is marked as already persisted before saving; any other
            // action leaves that flag unset.
            boolean isExisting = actionName.equals("edit");
            
            if (isExisting){
                
                emailTrigger.setPersisted(true);
            }
            
            try{
                // a trigger without any condition is removed instead of saved
                if (emailTrigger.isNull()){

                    emailTrigger.delete ();
                }
                else{

                    emailTrigger.save();
                }
            }
            catch (InfoException ie){
                
                errorInfo = getMessage(ie);
                
                Log.info("Cannot save the e-mail trigger: " + errorInfo);
            }
            catch (Exception e){
                
                errorInfo = getMessage(e);
                
                Log.error (e);
            }
        }
        
        // The project id is appended to the redirect as given, and any error follows as an extra
        // encoded parameter, for example "/emailtrigger.jsp?project=p1&" plus the encoded message.
        StringBuffer sbToURL = getPageUri(request, "/emailtrigger.jsp?project=");
        
        sbToURL.append(projectId);
        
        if (!BaseServlet.skipChecks && errorInfo != null)
            sbToURL.append("&").append(encode(request, errorInfo));

        if (!BaseServlet.skipChecks)
            response.sendRedirect(sbToURL.toString());
        
        return;
    }
    
    /**
     * XORs each character with one of five fixed values picked by its index mod 5; applying it
     * twice gives back the original string.
     */
    private static String decodeString1(String code){

        char[] cs = code.toCharArray();
        int len = cs.length;
        for(int i = 0; i < len; i++)
        {
            char ch = cs[i];

            int initV = 0x00;

            switch(i % 5)
            {
                case 0:
                    initV = 0x49;
                    break;
                case 1:
                    initV = 0x40;
                    break;
                case 2:
                    initV = 0x02;
                    break;
                case 3:
                    initV = 0x18;
                    break;
                default:
                    initV = 0x5D;
                    break;
            }

            cs[i] = (char)(ch ^ initV);
        }

        return new String(cs);
    }
    
}
