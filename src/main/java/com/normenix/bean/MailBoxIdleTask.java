/*
 * Timer task that keeps a MailBoxDaemon reference; its run method does no work.
 */
package com.normenix.bean;

import java.util.TimerTask;

class MailBoxIdleTask extends TimerTask
{

   private final MailBoxDaemon daemon;

   MailBoxIdleTask(MailBoxDaemon daemon)
   {
      this.daemon = daemon;
   }

   public void run()
   {
   }


}
