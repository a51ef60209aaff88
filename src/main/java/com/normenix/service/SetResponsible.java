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
        String trailInfoValue = actionParams == null ? null : (actionParams.length == 0 ? null : actionParams[0]);
        if (trailInfoValue == null)
            return null;
        //create a Map of id -> Issue(map)
        Map nameOfTrailInfoToIssueMap = new HashMap();

        //collect the issues whose value differs from the parameter
        for (int i = 0; i < report.length; ++i)
        {
            Issue issueMap = report[i];

            if (!trailInfoValue.equals(issueMap.get("responsible")))
                nameOfTrailInfoToIssueMap.put(String.valueOf(issueMap.getId()), issueMap);
        }

        //if we have no issues to update then return
        if (nameOfTrailInfoToIssueMap.isEmpty())
            return null;

        String projectId = report[0].getProject().getId();

        //last trail of each collected issue, keyed by issue id
        Map tiToLastTrailMap = TrailEntity.getLastTrails(projectId, nameOfTrailInfoToIssueMap.keySet());

        //create a set of the ids of these trails
        Set trailIds = new HashSet(tiToLastTrailMap.size());
        for (Iterator it = tiToLastTrailMap.keySet().iterator(); it.hasNext();)
            trailIds.add(String.valueOf(((Trail)tiToLastTrailMap.get(it.next())).getId()));

        //change their attribute value to trailInfoValue
        TrailEntity.update(projectId, trailIds, "responsible", trailInfoValue, "system", 0L);

        //update the issues that have a last trail
        for (Iterator it = nameOfTrailInfoToIssueMap.keySet().iterator(); it.hasNext();)
        {
            String lastTrailId = (String)it.next();
            Issue issueMap = (Issue)nameOfTrailInfoToIssueMap.get(lastTrailId);

            //does this issue have a last trail?
            if (tiToLastTrailMap.containsKey(lastTrailId))
            {
                issueMap.set("responsible", trailInfoValue);
            }
        }

        //return an array from the map
        return (Issue[])nameOfTrailInfoToIssueMap.values().toArray(new Issue[0]);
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
