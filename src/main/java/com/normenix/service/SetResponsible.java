package com.normenix.service;

import com.normenix.bean.Issue;
import com.normenix.bean.Reminder;
import com.normenix.bean.Trail;
import com.normenix.persistence.DatabaseEntity;
import com.normenix.persistence.TrailEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Trigger action that sets the value given as the first action parameter
 * on the issues that do not have it yet. The last trail of each such
 * issue is updated with the same value.
 */
public class SetResponsible extends DatabaseEntity implements TriggerAction {
    static Class cachedClass;
    public static int bypassList;

    /**
     * Sets the action parameter value on the issues of the report that differ from it.
     * @return the changed issues, null if there is no parameter or no issue to change,
     * or the report itself when it is null or empty
     */
    public Issue[] doWork(Reminder reminder, Issue[] report) throws Exception {
        //check if there're arguments
        if (report == null || report.length == 0)
            return (report);

        //get the trail-info name parameter
        if (cachedClass == null)
            cachedClass = SetResponsible.classForName("com.normenix.service.SetResponsible");
        String[] actionParams = reminder.getActionParams(cachedClass.getName());
        String responsible = actionParams == null ? null : (actionParams.length == 0 ? null : actionParams[0]);
        if (responsible == null)
            return null;
        //create a Map of id -> Issue(map)
        Map issuesById = new HashMap();

        //collect the issues whose value differs from the parameter
        for (int i = 0; i < report.length; ++i)
        {
            Issue issue = report[i];

            if (!responsible.equals(issue.get("responsible")))
                issuesById.put(String.valueOf(issue.getId()), issue);
        }

        //if we have no issues to update then return
        if (issuesById.isEmpty())
            return null;

        String projectId = report[0].getProject().getId();

        //last trail of each collected issue, keyed by issue id
        Map lastTrailsByIssueId = TrailEntity.getLastTrails(projectId, issuesById.keySet());

        //create a set of the ids of these trails
        Set trailIds = new HashSet(lastTrailsByIssueId.size());
        for (Iterator it = lastTrailsByIssueId.keySet().iterator(); it.hasNext();)
            trailIds.add(String.valueOf(((Trail)lastTrailsByIssueId.get(it.next())).getId()));

        //change their attribute value to responsible
        TrailEntity.update(projectId, trailIds, "responsible", responsible, "system", 0L);

        //update the issues that have a last trail
        for (Iterator it = issuesById.keySet().iterator(); it.hasNext();)
        {
            String issueId = (String)it.next();
            Issue issue = (Issue)issuesById.get(issueId);

            //does this issue have a last trail?
            if (lastTrailsByIssueId.containsKey(issueId))
            {
                issue.set("responsible", responsible);
            }
        }

        //return an array from the map
        return (Issue[])issuesById.values().toArray(new Issue[0]);
    }

    //loads a class, failing with NoClassDefFoundError when it is missing
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    //decodes a string hidden by XOR
    static private String decodeString(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; ++i)
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 127; break;
                case 1: key = 88; break;
                case 2: key = 117; break;
                case 3: key = 40; break;
                default: key = 12; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }

}
