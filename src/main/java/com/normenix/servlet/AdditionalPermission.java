package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.Person;
import com.normenix.bean.Project;

/**
 * This class is for adding direct control of the applications modules. If you have your own requirements for
 * allowing / disabling fields, mandatory, readonly or changing the list of allowed future states for a workflow state
 * based on conditions then you can customise this class.
 */

public class AdditionalPermission 
{

    protected static boolean isFieldEnabled( String key, Project project, Person person, Issue issue )
    {
        return true;    
    }

    protected static boolean isFieldReadOnly( String key, Project project, Person person, Issue issue )
    {
        return false;        
    } 

    protected static boolean isFieldMandatory( String key, Project project, Person person, Issue issue )
    {
        return false;    
    }

    protected static String[] nextAllowed( String currentState, Project project, String[] nextAllowed )
    {
        return nextAllowed;
    }

    protected static boolean saveAllowed( Project project, Person person, Issue issue )
    {
        return true;
    }
}
