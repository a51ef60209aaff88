/*
 * Timer task that passes its MailBoxDaemon to MailBoxDaemon.pollDaemon each time the timer fires.
 */
package com.normenix.bean;

import java.util.TimerTask;

class MailBoxPollTask extends TimerTask
{

   private final MailBoxDaemon daemon;


   MailBoxPollTask(MailBoxDaemon daemon)
   {
      this.daemon = daemon;
   }

   public void run()
   {
      MailBoxDaemon.pollDaemon(daemon);
   }


}
