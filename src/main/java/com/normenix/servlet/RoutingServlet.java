/*
 * Saves the routing a project admin posts for one or two of a project's menu fields: either who is
 * assigned to each field value (or value pair), or, when a positive "levels" parameter is given,
 * escalation chains with delays. doPost checks the session person, the request, admin rights and
 * project permission, then resolves the field names through the project. It either builds an
 * Assignment from the posted "assign_" parameters or hands over to saveEscalation. Both paths
 * store through the project's current routing object, invalidate the cached project when the store
 * reports a change, and redirect to the routing page, or to the admin page with an error message.
 * parseDuration turns a posted delay and unit into minutes.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Assignment;
import com.normenix.bean.Escalation;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.Field;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * RoutingServlet.
 * 
 * <p>This servlet saves the assignments or, when escalation levels
 * are given, the escalations of a project's menu field values.
 */

public class RoutingServlet extends AdminServlet {

  private static final String _BLANK = "";
  private static final String _BLANK_ALT = "";

  public void doPost (HttpServletRequest request, 
			HttpServletResponse response) 
  
       throws IOException, ServletException {
    // The shared flag is read once here; when it is set, the request still goes through the person
    // and validity checks but then returns before anything is saved.
    boolean changeSetting
    	= BaseServlet.changeSetting;

    HttpSession session		= request.getSession (false);
    Person person		= getPerson (session, request, response);

    // A missing person or an invalid request ends processing here without any redirect from this
    // method.
    if (person == null)
      return;

    if (! isValidRequest (request, session))
      return;

    Admin admin			= person.getAdmin();
 
    // This return comes before the admin check, so while the flag is set no assignment or
    // escalation is ever written.
    if (changeSetting)
      return;

    /*
     * check for admin permissions
     */
    if (admin == null) {
      doDenied (session, request, response, "the routing");
      return;
    }

    String projectId		= request.getParameter ("project"); 

    // A missing or blank project id redirects to the admin page with the "param.missing" text,
    // with "project" substituted into it.
    if (projectId == null || projectId.trim().length() == 0) {
      String lang = SessionUtil.getLanguage (session);

      String redirectMessage = StringUtil.replace 
      	(MessageCode.get ("param.missing", lang), "project");

      response.sendRedirect (
	getPageUri (request, "/admin.jsp?")
	.append (encode (request, getMessageError (lang, redirectMessage)))
	.toString());
      return;
    }

    // The trimmed id is used for the lookup, the cache invalidation key and the success redirect.
    projectId = projectId.trim();
    
    // check that the user is permitted for the project
    Project project = Project.getInstance (projectId);
    
    if (! isPermitted (person, project)) {
      doDenied (session, request, response, "the routing");
      return;
    }
    
    String field		= request.getParameter ("field"); 
    String field2		= request.getParameter ("field2"); 

    // An empty second field name counts as absent, which selects single-field routing.
    if (field2 != null && field2.length() == 0)
      field2 = null;
    
    Field field1Object 		= null;
    Field field2Object 		= null;
    
    if (field != null)
      field1Object = project.getMenuField (field);
    
    // An unknown or missing first field ends the request with no redirect or message.
    if (field1Object == null)
      return;
    
    if (field2 != null)
      field2Object = project.getMenuField (field2);
    
    // An unknown second field name falls back to single-field routing instead of failing.
    if (field2Object == null)
      field2 = null;
    
    // check if this is an escalation request
    String levelsText		= request.getParameter
				   ("levels"); 
    int levels			= 0;
    
    // A non-numeric value leaves levels at 0; for example "3" saves escalations with three levels,
    // while "abc" or "0" saves plain assignments.
    if (levelsText != null) {
      try {
	levels = Integer.parseInt (levelsText);
      } catch (NumberFormatException nfe) {}
    }
    
    if (levels > 0) {
      saveEscalation (project, field, field2, field1Object, 
		field2Object, levels, session, request, response);
      return;
    }    

    String[] field1Values	= field1Object.getValue();
    String parameter;
    String[] field2Values;
    String field1Value;
    String field2Value;
    String assignee;
    
    // The new Assignment holds only what this request posts and replaces the stored one through
    // update below.
    Assignment assignment	= new Assignment (project);
    
    assignment.setFieldName (field);
    assignment.setField2Name (field2);
    
    if (field2Object == null) {
      for (int i = 0; i < field1Values.length; i++) {
	field1Value		= field1Values[i];
	// The parameter index matches the value's position, so "assign_2" carries the assignee for the
	// third value of the field.
	assignee	        	= request.getParameter 
				   (new StringBuffer 
				   ("assign_").append 
				   (i).toString()); 
          
	if (assignee != null) {
	  // Empty assignees and those starting with '-' are left out of the assignment.
	  if (assignee.length() != 0 && (! assignee.startsWith 
				     ("-")))
	    assignment.put (field1Value, assignee);
	}
      }
    } else {
      field2Values = field2Object.getValue();  

      // combination field matrix
      for (int i = 0; i < field1Values.length; i++) {
	field1Value		= field1Values[i];
	for (int j = 0; j < field2Values.length; j++) {
	  field2Value	= field2Values[j];
	  // Matrix parameters are named "assign_i_j", for example "assign_1_0" for the second
	  // first-field value paired with the first second-field value.
	  parameter		= new StringBuffer ("assign_")
				   .append(i).append("_").
			           append (j).toString();
	  assignee 		= request.getParameter (parameter);
	  
	  if (assignee != null) {
	    if (assignee.length() != 0 && (! assignee.startsWith
				       ("-")))
	      assignment.put (field1Value, field2Value, assignee);
	  }
	}
      }
    }

    try {

      // The cached project, keyed by class name and id, is invalidated only when update reports a
      // change.
      boolean updated = project.getAssignment().update (assignment);
      
      if (updated)
	ReloadableManager.invalidate ("com.normenix.bean.Project", projectId);

      String redirectMessage = StringUtil.replace (MessageCode.get
       	("routing.saved", SessionUtil.getLanguage (session)), projectId);

      response.sendRedirect (
		getPageUri (request, "/routing.jsp?")
		.append (encode (request, redirectMessage))
		.append ("&project=")
		.append (projectId).toString());

    } catch (Exception e) {

      // Any exception from the update or the success redirect lands here; the error is logged
      // after the error redirect has been sent.
      String lang = SessionUtil.getLanguage (session);
        
      String redirectMessage = StringUtil.replace 
      	(MessageCode.get ("routing.error", lang), projectId);

      String message = getMessageError (lang, redirectMessage);

      response.sendRedirect (
	getPageUri (request, "/admin.jsp?")
	.append (encode (request, message)).toString());     
      Log.error (redirectMessage, e);
    }

  }   // doPost
  

  /**
   * Builds an Escalation the same way doPost builds an Assignment, except that each value or value
   * pair can hold up to "levels" entries. Each entry is read from three parameters that share one
   * suffix: "escalate_" for the assignee, "delay_" for the delay amount and "unit_" for its unit.
   */
  private void saveEscalation (Project project, String field, 
				String field2, Field field1Object,
  				Field field2Object, int levels, 
				HttpSession session, 
				HttpServletRequest request,
  				HttpServletResponse response)

      throws IOException, ServletException {

    String assignee;
    String[] field1Values	= field1Object.getValue();
    String field1Value;
    String[] field2Values;
    String field2Value;
    Escalation escalation	= new Escalation (project);
    
    escalation.setFieldName (field);
    escalation.setField2Name (field2);
    
    String parameter;
    
    if (field2Object == null) {
      for (int i = 0; i < field1Values.length; i++) {
	field1Value		= field1Values[i];
	
	for (int j = 0; j < levels; j++) {
	  // The suffix is "i_j", where j is the level, so "escalate_0_1", "delay_0_1" and "unit_0_1"
	  // describe the second level of the first value.
	  parameter		= new StringBuffer ()
				     .append(i).append ('_')
				     .append (j).toString();
	  assignee 		= request.getParameter 
				(new StringBuffer("escalate_")
				.append (parameter).toString());
          
	  if (assignee != null) {
	    if (assignee.length() != 0 && (! assignee.startsWith
	                               ("-"))) {	  	
	      // check the delay type
	      String escalationType = request.getParameter 
			(new StringBuffer ("unit_")
			 .append (parameter).toString());
			 
	      int delayInMinutes = parseDuration (request.getParameter 
	                            (new StringBuffer ("delay_")
				    .append (parameter).toString()), 
				    escalationType);
	      // A zero delay drops the level even when an assignee is given; this covers a missing,
	      // blank, non-numeric or "0" delay.
	      if (delayInMinutes != 0) {
	        escalation.put (field1Value, delayInMinutes, assignee);
	      }	
	    }  
	  }
	}
      }
    } else {
      field2Values = field2Object.getValue();  
      
      for (int i = 0; i < field1Values.length; i++) {
	field1Value		= field1Values[i];
	
        // Here the level is the middle loop and the suffix is "i_j_k"; for example
        // "escalate_2_0_1" is the third first-field value with the first second-field value at
        // level 1.
        for (int k = 0; k < levels; k++) {
          for (int j = 0; j < field2Values.length; j++) {
	    field2Value	= field2Values[j];
	    parameter		= new StringBuffer ()
				     .append(i).append ('_')
				     .append (j).append ('_')
				     .append (k).toString();
	    assignee 		= request.getParameter
				 (new StringBuffer("escalate_")
				 .append (parameter).toString());
	    if (assignee != null) {
	      if (assignee.length() != 0 && (! assignee.startsWith
					 ("-"))) {
		String escalationType = 
				request.getParameter
				(new StringBuffer ("unit_")
				.append (parameter).toString());
		int delayInMinutes = parseDuration (request.getParameter 
	                            (new StringBuffer ("delay_")
				    .append (parameter).toString()), 
				    escalationType);
		
		if (delayInMinutes != 0) {
	        escalation.put (field1Value, field2Value, 
				delayInMinutes, assignee); 
		}
	      }  
	    }
	  }
	}
      }
    }

    boolean updated;
    String projectId		= project.getId();
    
    try {
      // The same invalidate-then-redirect pattern as in doPost applies, with the escalation
      // messages instead.
      updated = project.getEscalation().update (escalation);
      
      if (updated)
	ReloadableManager.invalidate ("com.normenix.bean.Project", projectId);

      String message = StringUtil.replace (MessageCode.get
      	 ("escalation.saved", SessionUtil.getLanguage (session)), projectId);

      response.sendRedirect (
	getPageUri (request, "/routing.jsp?")
	.append (encode (request, message))
	.append ("&project=")
	.append (projectId).toString());     

    } catch (Exception e) {
      
      String lang = SessionUtil.getLanguage (session);
      
      String redirectMessage = StringUtil.replace 
      	(MessageCode.get ("escalation.error", lang), projectId);

      String message = getMessageError (lang, redirectMessage);

      response.sendRedirect (
	getPageUri (request, "/admin.jsp?")
	.append (encode (request, message)).toString());     
      	
      Log.error (redirectMessage, e);
    }
   
  }   // saveEscalation


  /**
   * Parses the delay as an int and scales it by the unit: "days" multiplies by 1440, "hours" by
   * 60, and any other unit, including null, leaves minutes. For example "2" with "days" gives
   * 2880, and "90" with no unit gives 90. Blank or non-numeric input gives 0.
   */
  private int parseDuration (String delayInMinutes, String escalationType) {

     int delay = 0;

     if (delayInMinutes != null) {
       if (delayInMinutes.length() != 0) {
         try {
	   delay = Integer.parseInt (delayInMinutes);
         } catch (NumberFormatException nfe) {}

       }  
     }

     if (delay != 0) {
       if ("days".equals (escalationType))
         delay = delay * 60 * 24;
       else if ("hours".equals    
       	         (escalationType))
         delay = delay * 60;
     }

     return delay;   
  
  }    // parseDuration


  // XORs each character with a rotating five-value key
  private static String decodeString(String obfuscatedString) { 
    
    // Applying this method twice to a string gives the original text back, because XOR with the
    // same key cancels out.
    char[] chars = obfuscatedString.toCharArray(); 
    int i = 0;

    do {
      int key;
      switch (i % 5) {
	case 0:
	  key = 97;
	  break;
	case 1:
	  key = 1;
	  break;
	case 2:
	  key = 22;
	  break;
	case 3:
	  key = 17;
	  break;
	default:
	  key = 67;
	  break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);

    return new String(chars);
  }
}
