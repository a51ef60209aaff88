/*
 * Servlet that handles no requests and uses its lifecycle to run the application's background
 * services. init preloads the AWT toolkit and then starts a SchedulerStarter thread with this
 * servlet. The static helpers at the end give other classes in the package access to the private
 * timers, the server description and the start-up of the background services. destroy stops child
 * threads and, unless the shared changeSetting flag is set, cancels the timers, shuts down the
 * mailbox daemons and the "db" connection pool and clears the date formatter's thread locals.
 */
package com.normenix.servlet;

import com.normenix.VersionUID;
import com.normenix.bean.MailBoxDaemon;
import com.normenix.bean.Project;
import com.normenix.persistence.ConnectionPool;
import com.normenix.util.DateFormater;
import com.normenix.util.Env;
import com.normenix.util.MemoryCounter;
import com.normenix.util.NumberFormater;
import com.normenix.util.ThreadUtil;
import com.normenix.util.log.Log;

import java.awt.Toolkit;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Timer;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * SchedulerServlet starts the daemon tasks and 
 * sets up timer services.
 */
public class SchedulerServlet extends GenericServlet {

    /**
     * Set only through setTimers; while it is still null, destroy skips cancelling the timers.
     */
    private Timer[] 	timers = null;


    public void init() throws ServletException {
    
        // The toolkit is loaded here on the container's init thread, before the starter thread
        // runs.
        preloadToolkit();

        ThreadUtil.startNewThread (new SchedulerStarter (this));

    }

    /**
     * Requests are accepted and nothing is written to the response.
     */
    public void service (ServletRequest request, ServletResponse response) { }


    private void initBackgroundServices (ServletContext context, 
    					boolean enableMailDaemon) {

        try {            
            // The "screenshot" context attribute is set only when the capture applet is deployed
            // and the edition allows it; any exception from getResource is ignored.
            if (context.getResource ("/applet/capture.jar") != null) {
                if (Project.Edition.screenshot()) {
                        
                    context.setAttribute ("screenshot", 
                    			"true");
                } else {
                    Log.warn ("Screen capture is not available in this edition");
                }
            }
        } catch (Exception e) {
        }


        // The caller decides whether mail can start; when it is false, the mailboxes are not
        // loaded and only a warning is logged.
        if (enableMailDaemon) {
        
            try {                   
                // initialize email daemon
                MailBoxDaemon.loadAll();
            } catch (Exception e) {
                Log.error ("Cannot start the mailbox daemons", e);
            }
        
        } else {

            Log.warn ("The database is not ready: the mailbox daemons are not started");

        }
        
   
    }  // initBackgroundServices   


    private void preloadToolkit() {
    /*
     * Loads the AWT toolkit with the system class loader as the
     * context class loader, then restores the previous one.
     */
        
        ClassLoader threadClassLoader = 
            Thread.currentThread().getContextClassLoader();

        // The finally block restores the previous loader even when toolkit loading fails, and such
        // failures are ignored.
        try {
            Thread.currentThread().setContextClassLoader 
            	(ClassLoader.getSystemClassLoader());
            Toolkit.getDefaultToolkit();
        } catch (Exception e) {    
        } finally {
            Thread.currentThread().setContextClassLoader 
            	(threadClassLoader);  	
        }

    }  // preloadToolkit


    /**
     * Builds a one-line description of the server, for example "Normenix <version> on <server>,
     * servlet API 3.1, <jvm>, <os>, ...". While changeSetting is set, it returns only the charset,
     * which may be null, instead.
     */
    private String buildServerInfo (ServletContext context) {
    
        boolean changeSetting = BaseServlet.changeSetting;

        StringBuffer buffer = new StringBuffer ("Normenix ")
            .append (VersionUID.version)
            .append (" on ")
            .append (context.getServerInfo())
            .append (", servlet API ")
            .append (context.getMajorVersion())
            .append ('.')
            .append (context.getMinorVersion())
            .append (", ")
            .append (Env.getJVM())
            .append (", ")
            .append (Env.getOS());
            
        // The host and the root URL each sit in their own try; if a lookup fails, the ", "
        // separator is still appended with nothing after it.
        try {
            buffer.append (',');
            buffer.append (' ');
            buffer.append (InetAddress.getLocalHost());
        } catch (Exception e) {                
        }
        
        try {
            buffer.append (',');
            buffer.append (' ');
            buffer.append (context.getResource ("/"));
        } catch (Exception e) {                
        }
            
        buffer.append (", locale ");
        buffer.append (Locale.getDefault());
        
        // The Env locale is added in parentheses when it is a different object from the JVM
        // default.
        if (!changeSetting && Env.getLocale() != Locale.getDefault()) {
            buffer.append (' ');
            buffer.append ('(');
            buffer.append (Env.getLocale());
            buffer.append (')');
        }
            
        String encoding = Env.getCharset();

        if (changeSetting)
            return encoding;

        if (encoding != null) {
            buffer.append (',');
            buffer.append (' ');
            buffer.append (Env.getCharset());
        }
            
        buffer.append (", directory ");
        buffer.append (System.getProperty ("user.dir"));
        buffer.append (", library path ");
        buffer.append (Env.getLibraryPath());
        buffer.append (", maximum memory ");
        
        long maxMemory = MemoryCounter.getMemory()[0];
        
        // Shifting right by 10 divides the byte count by 1024; for example 268435456 becomes
        // 262144 KB.
        buffer.append (maxMemory >> 10);

        buffer.append (" KB");
    
        return buffer.toString();

    }  // buildServerInfo


    public void destroy() {
    
        boolean changeSetting = BaseServlet.changeSetting;

        Log.info ("Stopping the background services");    

        // Child threads are stopped first, before timers, daemons and the pool.
        ThreadUtil.cleanupChildThreads();    

        // While the flag is set, the timers, daemons and pool are left alone, and only the number
        // formatter is cleaned.
        if (!changeSetting) {

            if (timers != null) {
                
                for (int i = 0, l = timers.length; i < l; i++) {
                    timers[i].cancel();
                }
                
                Log.info ("The timers are cancelled");    
            }

            MailBoxDaemon.shutdown();
            ConnectionPool.shutdown ("db");
       
            // Catching NoClassDefFoundError lets destroy finish if the formatter class cannot be
            // loaded at this point.
            try {
                DateFormater.cleanupThreadLocals();
            } catch (java.lang.NoClassDefFoundError ncdfe) {}              
        }
               
        try {
            NumberFormater.cleanupThreadLocals();
        } catch (java.lang.NoClassDefFoundError ncdfe) {}

        Log.info ("The background services are stopped");    
    
    }  // destroy



    /**
     * Static bridge to the private buildServerInfo for callers in the package.
     */
    static String fetchServerInfo (SchedulerServlet servlet, 
				    ServletContext context) {
        return servlet.buildServerInfo (context);
    }


	/**
	 * Stores the array and returns it, so a caller can assign and use it in one expression.
	 */
	static Timer[] setTimers(SchedulerServlet self, Timer[] t) {
		return self.timers= t;
	}
	static Timer[] getTimers(SchedulerServlet self) {
		return self.timers;
	}

	static void runInitServices(SchedulerServlet self, ServletContext context,
				boolean enableMailDaemon) {
		self.initBackgroundServices(context, enableMailDaemon);
	}

 
    // XORs each character with a rotating five-value key
    private static String decodeString(String obfuscatedString) { 
	// Each character is XORed with one of five keys chosen by its position modulo 5, so running
	// the method twice restores the input.
	char[] chars = obfuscatedString.toCharArray(); 
	int i = 0;

	do {
	    int key;
	    switch (i % 5) {
		case 0:
		    key = 22;
		    break;
		case 1:
		    key = 3;
		    break;
		case 2:
		    key = 4;
		    break;
		case 3:
		    key = 94;
		    break;
		default:
		    key = 108;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    i++;
	} while (i < chars.length);

	return new String(chars); 
   }
}
