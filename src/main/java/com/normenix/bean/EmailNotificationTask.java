/*
 * Runs one EmailNotification delivery on whatever thread executes it, choosing between two paths.
 * When the notification carries an issue, the issue, its project and the triggered, linked and
 * responsible address sets go to sendIssueEmails, and the task ends there. Otherwise
 * sendNotification is called only if the recipients and cc addresses are non-empty and a project
 * id and note are present. If any check fails, nothing is sent. Exceptions are logged, not
 * rethrown.
 */
package com.normenix.bean;

import com.normenix.util.log.Log;

import java.util.Set;

class EmailNotificationTask implements Runnable
{

   private final EmailNotification notification;


   EmailNotificationTask(EmailNotification notification)
   {
      this.notification = notification;
   }

   public void run()
   {
      try
      {
         // direct issue notification request
         if (EmailNotification.getIssue(notification) != null)
         {
            EmailNotification.sendIssueEmails(
                                        notification,
                                        EmailNotification.getIssue(notification),
                                        EmailNotification.getIssue(notification).getProject(),
                                        EmailNotification.getTriggeredEmails(notification),
                                        EmailNotification.getLinkedEmails(notification),
                                        EmailNotification.getResponsibleEmails(notification));
            return;
         }
         // free-form notification request
         Set recipients = EmailNotification.getRecipients(notification);
         // Each guard returns without sending or logging, so a missing part drops the request
         // quietly.
         if (recipients == null || EmailNotification.getRecipients(notification).isEmpty()) return;
         if (EmailNotification.getProjectId(notification) == null) return;
         Set ccAddresses = EmailNotification.getCcAddresses(notification);
         if (ccAddresses == null || EmailNotification.getCcAddresses(notification).isEmpty()) return;
         if (EmailNotification.getNote(notification) == null) return;
         EmailNotification.sendNotification(
                                     notification,
                                     EmailNotification.getRecipients(notification),
                                     EmailNotification.getProjectId(notification),
                                     EmailNotification.getCcAddresses(notification),
                                     EmailNotification.getNote(notification));
      }
      catch (Exception e)
      {
         // Catching here keeps a failure from escaping run, so it ends only this task.
         Log.error(e);
      }
   }


}
