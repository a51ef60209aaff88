/*
 * Applies bulk assign, close and delete actions to issues grouped by project, where actionData
 * maps each project id to a map from issue id string to Issue. Assign and close first release
 * issue locks, then fetch each issue's last trail and drop stale issues through
 * collectUpToDateIds. They then update trail records through TrailEntity and mirror the change
 * into the caller's objects. Messages gathered along the way are kept in errorMessage on this
 * instance, so getError should be read after the action calls.
 */
package com.normenix.bean;

import com.normenix.persistence.IssueEntity;
import com.normenix.persistence.TrailEntity;
import com.normenix.util.MessageCode;
import com.normenix.util.log.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class QuickAction {

    /**
     * Stays null until something goes wrong; assign and collectUpToDateIds append to it, close
     * replaces it when permissions are denied, and delete overwrites it on an exception.
     */
    private String errorMessage = null;

    public String getError() {
        return errorMessage;
    }

    /**
     * Assigns the supplied issues and notifies the new responsible by email.
     * @param issues
     * @param actionData
     * @param responsible
     * @param editor
     * @return the supplied issues, updated in place
     */
    public Issue[] assign(Issue[] issues, Map actionData, String responsible, String editor){
        try{
            // Supplies full names for the issue objects and email addresses for the notification.
            Persons persons = Persons.getInstance();
            String projectId;

            // Each key is a project id whose value maps issue id strings to the Issue objects
            // being changed.
            for (Iterator i=actionData.keySet().iterator(); i.hasNext(); ) {
                projectId = (String) i.next();
                Map changesData = (Map) actionData.get(projectId);
                // Locks are released before the staleness check, so stale issues are unlocked too.
                unlockIssues(changesData);

                // get last trails for the set of issues
                Map lastTrails = TrailEntity.getLastTrails(projectId, changesData.keySet());
                // prepare a set of IDs for which we will have to update users
                // in trails table and in issues table
                Set dataToUpdate = collectUpToDateIds(lastTrails, changesData);

                boolean changes = false;

                // The set holds trail ids, not issue ids, because collectUpToDateIds adds
                // String.valueOf of each last trail id.
                if (!dataToUpdate.isEmpty()) {
                    // update all trail records
                    TrailEntity.update(projectId, dataToUpdate, "responsible", responsible, editor, 0);
                    // update issues array
                    Issue issue;

                    for (int j=0; j<issues.length; j++) {
                        issue = issues[j];
                        if (issue.getProjectId().equals(projectId)) {
                            // Ids are compared as strings because changesData keys are strings;
                            // issue 42 matches key "42" only if it survived the staleness check.
                            if (changesData.containsKey(String.valueOf(issue.getId()))) {
                                // update responsible info for each corresponding issue
                                issue.set("responsible", persons.getFullname(responsible));
                                changes = true;
                            }
                        }
                    }
                }
                // No email is sent when editors assign to themselves; the email covers every id
                // still left in changesData.
                if (changes && !responsible.equals(editor)) {
                    // Send email notification to new responsible about a change
                    if (persons.isAliasUser(responsible)) {
                        Project project = Project.getInstance(projectId);
                        Access access = project.getAccess();
                        new EmailNotification(changesData.keySet(), projectId, access.getEmailsOfAliasUser(responsible), persons.getFullname(editor)).send();
                    } else {
                        new EmailNotification(changesData.keySet(), projectId, persons.getEmail(responsible), persons.getFullname(editor)).send();
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops processing of any remaining projects, but updates already made
            // for earlier projects remain.
            Log.error(e);
            if (errorMessage == null) {
                errorMessage = e.getMessage();
            } else {
                // Messages are joined with a paragraph tag, so "A" followed by "B" becomes
                // "A<p>B".
                errorMessage = new StringBuffer(errorMessage).append('<').append('p').append('>').append(e.getMessage()).toString();
            }
        }
        // The same array is returned, its matching entries having been changed in place.
        return issues;
    }

    /**
     * Releases the locks held on the given issues.
     */
    private void unlockIssues(Map changesData) throws Exception {
        Iterator iter = changesData.keySet().iterator();
        Issue issue;

        while (iter.hasNext()) {
            issue = (Issue) changesData.get(iter.next());
            // Only issues that are present and locked are unlocked, and each one is saved through
            // IssueEntity.lock with an empty lock owner.
            if (issue != null && issue.getLockedBy() != null) {
                issue.setLockedBy(null);
                IssueEntity.lock(issue);
            }
        }
    }

    public Issue[] close(Issue[] issues, Map actionData, String username, Set roles, boolean collectClosedIssues){
        // When requested, a copy is made from which closed issues are removed, so the result holds
        // only the issues still open; otherwise the array itself is returned with updated states.
        ArrayList closed = collectClosedIssues ? toList(issues) : null;
        try{
            Persons persons = Persons.getInstance();
            String projectId;
            Project project = null;
            StringBuffer errorBuffer;

            for (Iterator i=actionData.keySet().iterator(); i.hasNext(); ) {
                projectId = (String) i.next();
                Map changesData = (Map) actionData.get(projectId);
                unlockIssues(changesData);
                // collect issues which were changed since last update
                Map lastTrails = TrailEntity.getLastTrails(projectId, changesData.keySet());
                Issue issue;
                Trail trail;
                // The Project instance is reused when consecutive keys name the same project.
                project = (project==null || !project.getId().equals(projectId))
                    ? Project.getInstance(projectId) : project;

                // Only issues that have an entry in lastTrails are checked here.
                Iterator iter = lastTrails.keySet().iterator();
                String issueId;
                String state;
                String responsible;
                String originator;
                Workflow workflow = project.getWorkflow();
                boolean allowed;
                errorBuffer = null;

                while (iter.hasNext()) {
                    issueId = (String) iter.next();
                    trail = (Trail) lastTrails.get(issueId);
                    issue = (Issue) changesData.get(issueId);

                    state = trail.get(Schema.STATE);
                    originator = issue.get("originator");
                    responsible = trail.get("responsible");
                    // Permission is decided by the current roles and trail state, then narrowed by
                    // the optional responsible-only and originator-only workflow rules.
                    allowed = workflow.closeAllowed(roles, state);

                    if (allowed) {
                        if (workflow.isCloseAllowedOnlyByResponsible()) {
                            // This compares the username with the responsible user id stored in
                            // the trail; for example, role allowed, trail responsible "bob" and
                            // user "ann" means denied.
                            allowed = username.equals(responsible);
                        }

                        if (allowed && workflow.isCloseAllowedOnlyByOriginalAuthor()) {
                            allowed = username.equals(originator);
                        }
                    }

                    if (!allowed) {
                        if (errorBuffer == null) {
                            errorBuffer = new StringBuffer(projectId).append(':');
                        } else {
                            errorBuffer.append(',');
                        }
                        // Denials build a list such as "P1:7 (Open),9 (New)".
                        errorBuffer.append(issueId).append(' ').append('(').append(state).append(')');
                        // Removing the id from both maps keeps denied issues out of the staleness
                        // check and the update below.
                        iter.remove();
                        changesData.remove(issueId);
                    }
                }
                if (errorBuffer!=null) {
                    // This replaces any earlier message, so a later project with denials
                    // overwrites the report of an earlier one.
                    errorMessage = MessageCode.get("close.denied");
                    errorMessage = new StringBuffer().append(errorMessage).append(errorBuffer.toString()).toString();
                }
                Set dataToUpdate = collectUpToDateIds(lastTrails, changesData);

                if (!dataToUpdate.isEmpty()) {
                    // update all trail records
                    String closedState = project.getClosedState();
                    // Every remaining up-to-date trail moves to the project's closed state with
                    // the user as editor.
                    TrailEntity.update(projectId, dataToUpdate, Schema.STATE, closedState, username, 0);
                    if (collectClosedIssues) {
                        iter = closed.iterator();
                        while (iter.hasNext()) {
                            issue = (Issue) iter.next();
                            if (issue.getProjectId().equals(projectId)) {
                                if (changesData.containsKey(String.valueOf(issue.getId()))) {
                                    // Removal goes through the iterator so the list can be changed
                                    // while it is traversed.
                                    iter.remove(); // remove the issues that have just been closed
                                }
                            }
                        }
                    } else {
                        // update issues array
                        for (int j=0; j<issues.length; j++) {
                            issue = issues[j];
                            if (issue.getProjectId().equals(projectId)) {
                                if (changesData.containsKey(String.valueOf(issue.getId()))) {
                                    issue.set(Schema.STATE, closedState);
                                    issue.set("editor", persons.getFullname(username));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error(e);
            if (errorMessage == null) {
                errorMessage = e.getMessage();
            } else {
                errorMessage = new StringBuffer(errorMessage).append('<').append('p').append('>').append(e.getMessage()).toString();
            }
        }
        return closed == null ? issues : (Issue[]) closed.toArray(new Issue[0]);
    }

    public Issue[] delete(Issue[] issues, Map actionData, String user){
        // Issues remain in this copy unless they are deleted, and the copy becomes the result.
        ArrayList notDeleted = toList(issues);
        String projectId;

        try{
            for (Iterator i=actionData.keySet().iterator(); i.hasNext(); ) {
                projectId = (String) i.next();
                Map changesData = (Map) actionData.get(projectId);

                // delete all trail records
                TrailEntity.delete(projectId, changesData.keySet());

                // update issues array
                Issue issue;
                for (Iterator iter = notDeleted.iterator(); iter.hasNext(); ) {
                    issue = (Issue) iter.next();
                    if (issue.getProjectId().equals(projectId)) {
                        if (changesData.containsKey(String.valueOf(issue.getId()))) {
                            iter.remove(); // remove all deleted ones
                        }
                    }
                }

                StringBuffer errorBuffer = null;

                // Builds an audit line such as "Issues deleted by ann: P1:3,5" and logs it at info
                // level.
                for (Iterator j=changesData.keySet().iterator(); j.hasNext();) {
                    String issueId = (String)j.next();
                    if (errorBuffer == null) {
                        errorBuffer = new StringBuffer("Issues deleted by ");
                        errorBuffer.append(user).append(':').append(' ').append(projectId).append(':');
                    } else {
                        errorBuffer.append(',');
                    }
                    errorBuffer.append(issueId);
                }
                if (errorBuffer != null) {
                    Log.info(errorBuffer.toString());
                }
            }
        } catch (Exception e) {
            Log.error(e);
            // An exception overwrites any earlier message instead of appending to it.
            errorMessage = e.getMessage();
        }
        return (Issue[]) notDeleted.toArray(new Issue[0]);
    }

    private ArrayList toList(Issue[] issues) {
        ArrayList output = new ArrayList(issues.length);
        for (int i=0; i<issues.length; i++) {
            output.add(issues[i]);
        }
        return output;
    }

    /**
     * An issue counts as up to date when its last trail id matches the one the caller's Issue
     * holds, and the responsible full name is unknown or equal to the issue's responsible.
     * Up-to-date issues add their trail id to the returned set. Stale issues are removed from
     * changesData so that later steps skip them.
     */
    private Set collectUpToDateIds(Map lastTrails, Map changesData) throws Exception {
        // allocate a set with the size of the trails map
        Set dataToUpdate = new HashSet(lastTrails.size());
        String issueId;
        Issue firstIssue;
        int firstIssueLastTrailId;
        Iterator iter = lastTrails.keySet().iterator();
        Trail lastTrail;
        Persons persons = Persons.getInstance();
        String oldResponsible;
        StringBuffer staleBuffer = null;

        while (iter.hasNext()) {
            issueId = (String) iter.next();
            firstIssue = (Issue) changesData.get(issueId);
            lastTrail = (Trail) lastTrails.get(issueId);
            firstIssueLastTrailId = lastTrail.getId();
            oldResponsible = persons.getFullname(lastTrail.get("responsible"));

            // For example, the trail id 15 equals the issue's last trail id 15, and the full name
            // of trail responsible "bob" matches the issue's responsible, so trail "15" is added.
            if (firstIssueLastTrailId == firstIssue.getLastTrail().getId() && (oldResponsible == null || oldResponsible.equals(firstIssue.get("responsible")))) {
                // the issue is up to date with its last trail
                dataToUpdate.add(String.valueOf(firstIssueLastTrailId));
            } else {
                if (staleBuffer == null) {
                    staleBuffer = new StringBuffer(firstIssue.getProjectId()).append(':');
                } else {
                    staleBuffer.append(',');
                }
                staleBuffer.append(issueId);
                // remove from changesData
                changesData.remove(issueId);
            }
        }

        if (staleBuffer!=null) {
            if (errorMessage == null) {
                errorMessage = MessageCode.get("issue.changed");
            } else {
                // When a message already exists, a comma is added and the stale list follows.
                errorMessage = new StringBuffer().append(errorMessage).append(',').toString();
            }
            // The result reads like the issue.changed text followed by "P1:4,8".
            errorMessage = new StringBuffer().append(errorMessage).append(staleBuffer.toString()).toString();
        }
        return dataToUpdate;
    }

    private static String decodeString(String s){char[]c=s.toCharArray();for(int i=0,j=c.length;i==0||i<j;i++)c[i]^=(i%5==0?81:i%5==1?90:i%5==2?54:i%5==3?38:40);return new String(c);}
}
