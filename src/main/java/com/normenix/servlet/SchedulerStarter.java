/*
 * Runs once as a background task for the scheduler servlet: it logs the server description, runs
 * the database check, optionally starts the cron timers and finally hands control to the servlet's
 * init services. All servlet state is reached through static accessors on SchedulerServlet that
 * take the servlet instance, so the timers array set here is the one read back for the context
 * attribute.
 */
package com.normenix.servlet;

import com.normenix.bean.Project;
import com.normenix.util.log.Log;
import com.normenix.util.timer.Cron;

import javax.servlet.ServletContext;

/**
 * SchedulerStarter, background task that starts the scheduler.
 */
class SchedulerStarter implements Runnable {
    private final SchedulerServlet servlet;

    SchedulerStarter(SchedulerServlet servlet) {
        this.servlet = servlet;
    }

    public void run() {
        final ServletContext context = servlet.getServletContext();
        final String serverInfo = SchedulerServlet.fetchServerInfo(servlet, context);
        Log.info(serverInfo);
        // The result is not acted on here; it is only passed to runInitServices at the end, so the
        // following steps run whether or not the check reports success.
        boolean started = ServletUtil.waitForDatabase();
        if (Project.Edition.reminder()) {
            SchedulerServlet.setTimers(servlet, new Cron().start());
            if (SchedulerServlet.getTimers(servlet) != null && SchedulerServlet.getTimers(servlet).length != 0) {
                // The timer count is published as a context attribute only when at least one timer
                // was returned; with a null or empty array the attribute is left untouched.
                context.setAttribute("timers", new Integer(SchedulerServlet.getTimers(servlet).length));
            }
        }
        SchedulerServlet.runInitServices(servlet, context, started);
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
