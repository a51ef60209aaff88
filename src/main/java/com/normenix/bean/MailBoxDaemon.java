package com.normenix.bean;

import com.normenix.mail.EmailAddress;
import com.normenix.mail.MailBox;
import com.normenix.mail.MailException;
import com.normenix.mail.Mailer;
import com.normenix.persistence.DBException;
import com.normenix.persistence.MailBoxEntity;
import com.normenix.util.BooleanUtil;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.Serializable;
import java.net.URL;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MailBoxDaemon represents an inbox thread that will be used to pull the email
 * from an IMAP or POP3 inbox and then add those emails into the database
 * as a new issue in the specified project.
 */
public class MailBoxDaemon implements Serializable {
    //{{{ Variables
    private static final long FIVE_MINUTES = 300000L;
    private static final long TWENTY_FOUR_HOURS = 86400000L;

    // stores the MailBoxDaemons keyed by their lower case address
    private static HashMap daemons = new HashMap();
    private String host;
    private String username;
    private String password;
    private String properties;
    private EmailAddress emailAddress;
    private String projectId;
    private String assignable;
    // the refreshInterval is in milliseconds
    private long refreshInterval;
    private boolean active;
    private boolean persisted = false;
    // an error count to track failed mail fetches
    private int errorCount;
    // the time of the last email fetch attempt with a possible
    // fetched content
    private long lastFetchTime;

    private Timer timer = null;
    private Thread thread = null;
    private MailBox mailBox;
    private static int maxErrorCount = 120;
    private static boolean initError = false;
    private static boolean connected = false;
    private static boolean loading = false;
    //}}}

    //{{{ Constructor

    private MailBoxDaemon(String theHost, String theUsername) {
        host = theHost;
        username = theUsername;

        if (username != null && username.indexOf('@') != -1) {
            emailAddress = new EmailAddress(username);
        } else if (username != null && host != null) {
            emailAddress = new EmailAddress(makeAddress(host, username));
        }
    }

    private boolean updateSettings(String theProjectId, 
                                   String theAssignable, 
                                   int refreshTime,
                                   String userPassword, 
                                   String propertiesString) {

        boolean changes = false;
        // the refreshTime is held in minuntes so convert to milliseconds
        long refreshValue = 0;
        if (refreshTime == 0) {
            refreshValue = FIVE_MINUTES;
        } else {
            refreshValue = ((long)refreshTime)*60000;
        }

        if (refreshInterval != refreshValue) {
            refreshInterval = refreshValue;
            changes = true;
        }

        if (isDifferent(projectId, theProjectId)) {
            projectId = theProjectId;
            changes = true;
        }

        if (isDifferent(assignable, theAssignable)) {
            assignable = theAssignable;
            changes = true;
        }

        if (userPassword != null 
            && isDifferent(password, userPassword)) {
            password = userPassword;
            changes = true;
        }

        if (isDifferent(properties, propertiesString)) {
            properties = propertiesString;
            changes = true;
        }

        return changes;
    }

    private void applyActiveStatus(String status) {
        setActive(BooleanUtil.getStatusAsBoolean(status, true));
    }

    private static boolean isDifferent(String str1, String str2) {
        return !StringUtil.equals(str1, str2);
    }

    //}}}

    //{{{ static method section

    //{{{ isEmpty() method
    public static boolean isEmpty() {
        return daemons.isEmpty();
    }
    //}}}

    //{{{ lists() method
    // lists() method has a side effect of making sure the MailBoxDaemonCluster
    // has not changed or is stale
    public synchronized static String[] lists() {
        if (MailBoxDaemonCluster.isStaled()) {
            try {
                reload();
            } catch (Exception e) {
                MailBoxDaemonCluster.invalidate();
            }
        }
        String[] keys = new String[daemons.size()];
        int index = 0;

        Set keySet = daemons.keySet();
        Iterator keyIterator = keySet.iterator();
        while (keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            keys[index] = ((MailBoxDaemon)daemons.get(key)).getName();
            index++;
        }
        return keys;
    }
    //}}}

    //{{{ loadAll() method
    public synchronized static void loadAll() 
        throws DBException, InfoException {
        connected = false;
        initError = true;

        try {
            loading = true;
            // load the daemons from the database
            MailBoxEntity.loadAll();
        } finally {
            loading = false;
        }

        initError = false;

        // now start up any inboxes that are active
        Iterator keyIterator = daemons.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            MailBoxDaemon daemon = (MailBoxDaemon)daemons.get(key);
            if (daemon.isActive()) {
                try {
                    daemon.start();
                } catch (MailException e) {
                    daemon.setActive(false);
                    // don't throw a MailException here otherwise none
                    // of the valid mail boxes will ever get loaded if
                    // an invalid one is encounted on startup
                    Log.error(e);
                }
            }
        }
        
        connected = true;
    }
    //}}}

    //{{{ reload() method
    public synchronized static void reload() 
        throws DBException, InfoException {

        MailBoxDaemonCluster.setValid();
        // first shut down all the mail polls
        shutdown();
        // bring back up the mail polls that are active
        loadAll();
    }
    //}}}

    //{{{ shutdown() method
    public synchronized static void shutdown() {
        Iterator keyIterator = daemons.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            MailBoxDaemon daemon = (MailBoxDaemon)daemons.get(key);
            if (daemon != null && daemon.timer != null) {
                daemon.timer.cancel();
                daemon.timer = null;
                Log.info("Stopped the mailbox "+key
                         +", thread "+daemon.thread);
                daemon.thread = null;
            }
            // remove the daemon from the list of daemons now that it
            // has been shut off
            keyIterator.remove();
        }
    }
    //}}}

    //{{{ getInitError() method
    public static boolean getInitError() {
        // before returning the initError value, the code has to
        // wait until the loading has been completed
        while (loading) {
            try {
                Thread.sleep(3000);
            } catch (Exception e) {
                // ignore the error
            }
        }
        return initError;
    }
    //}}}

    //{{{ isConnected() method
    public static boolean isConnected() {
        return connected;
    }
    //}}}

    //{{{ getInstance() method
    public synchronized static MailBoxDaemon getInstance(String key) {
        return (MailBoxDaemon)daemons.get(normalizeKey(key));
    }
    //}}}

    //{{{ add() method
    public synchronized static MailBoxDaemon add(
        String host, String username, String project, String assignable, 
        int refreshTime, String password, String propertiesString) 
        throws DBException, InfoException {
        return add(host, username, project, assignable, refreshTime, 
                   password, propertiesString, null, false);
    }

    public synchronized static MailBoxDaemon add(
        String host, String username, String project, String assignable, 
        int refreshTime, String password, String propertiesString, 
        String statusString, boolean ignorePersistence) 
        throws DBException, InfoException {

        String address = makeAddress(host, username);
        MailBoxDaemon maildir = (MailBoxDaemon)daemons.get(normalizeKey(address));
        if (maildir == null) {
            maildir = new MailBoxDaemon(host, username);
            daemons.put(normalizeKey(address), maildir);
            // the result of this update is not needed for a new daemon
            maildir.updateSettings(project, assignable, refreshTime, 
                                   password, propertiesString);
            maildir.applyActiveStatus(statusString);
            if (!ignorePersistence) {
                MailBoxEntity.save(maildir);
                Log.info("Added the mailbox "+address);
            } else {
                maildir.setPersisted(true);
                Log.info("Loaded the mailbox "
                         +maildir.getName()+", active: "
                         +maildir.isActive());
            }
        } else if (!ignorePersistence) {
            boolean changes = false;
            // check the host and username for changes
            // note that a change to username will most likely affect the
            // overall address key used for this inbox and therefore the
            // resetting of the username on the daemon will only impact the
            // actual POP3 or IMAP connection made by the MailBoxDaemon
            if (isDifferent(maildir.username, username)) {
                maildir.username = username;
                changes = true;
            }
            if (isDifferent(maildir.host, host)) {
                maildir.host = host;
                changes = true;
            }
            // updateSettings must always run, so it is called before
            // the earlier changes are taken into account
            changes = maildir.updateSettings(project, assignable, refreshTime, 
                                             password, propertiesString) || changes;
            // if any changes were made, persist the new settings
            if (changes) {
                MailBoxEntity.save(maildir);
            }
        }

        // if the daemon is set to active and is persisted, the
        // thread should be started
        if (maildir.isActive() && !ignorePersistence) {
            try {
                maildir.start();
            } catch (MailException e) {
                maildir.setActive(false);
                // don't throw a MailException here otherwise the web interface
                // will never get changed or saved in the database and so there
                // won't be a way to make any other settings changes
                Log.error(e);
            }
        }
        
        return maildir;
    }
    //}}}

    //{{{ delete() method
    public synchronized static void delete(String key) 
        throws DBException, InfoException {
        MailBoxDaemon daemon = (MailBoxDaemon)daemons.remove(normalizeKey(key));
        if (daemon != null) {
            daemon.stop();
            MailBoxEntity.delete(daemon);
            Log.info("Deleted the mailbox "+key);
        }
    }
    //}}}

    //{{{ isMailBoxEmail() method
    protected static boolean isMailBoxEmail(EmailAddress emailAddress) {

        if (emailAddress == null || daemons.isEmpty()) {
            return false;
        }

        // the daemon list can be changed during the iteration, so the
        // ConcurrentModificationException is handled and will be retried
        for (int i=0; i<3; i++) {
            try {
                Iterator keyIterator = daemons.keySet().iterator();
                while (keyIterator.hasNext()) {
                    String key = (String)keyIterator.next();
                    MailBoxDaemon daemon = (MailBoxDaemon)daemons.get(key);
                    if (daemon != null 
                        && emailAddress.equals(daemon.emailAddress)) {
                        return true;
                    }
                }
                // got through the complete iteration without a match
                return false;
            } catch (ConcurrentModificationException e) {
                // wait 1/10th of a second before trying again
                try{Thread.sleep(100);}catch(InterruptedException ie){}
            }
        }
        return false;
    }
    //}}}

    //}}}

    //{{{ start() method
    public synchronized void start() 
        throws DBException, InfoException, MailException {

        Properties properties = buildProperties();
        // if the properties are equal, there is no need to create
        // a new MailBox, so the existing one can be used
        if (mailBox == null
            || !mailBox.getProperties().equals(properties)) {
            mailBox = new MailBox(properties);
        }
        try {
            mailBox.test();
        } catch (MailException e) {
            setActive(false);
            throw e;
        }
        if (timer != null) {
            timer.cancel();
            Log.info(thread+" stopped for the mailbox "
                     +getName()+" to start it again");
        }
        timer = new Timer(true);
        thread = null;
        // pick a random start delay so the mail readers don't all hit
        // at once; the delay is a multiple of 200 milliseconds and at
        // least 6 seconds
        Random rand = new Random();
        long startTimeDelay = rand.nextInt((int)(refreshInterval / 200) - 30);
        startTimeDelay += 30;
        startTimeDelay *= 200;
        // now schedule the task to run in "startTimeDelay" miliiseconds
        // and then continuously every refreshInterval miliiseconds
        timer.schedule(new MailBoxPollTask(this), startTimeDelay, refreshInterval);

        // let the admin know what is being polled and how often it
        // will be queried
        Log.info("Polling the mailbox "
                 +getName()+" after "
                 +(int)(startTimeDelay/1000)+"s, every minutes: "+getRefreshTime());

        // the last fetch time starts at now
        updateLastFetch();
        if (!active) {
            setActive(true);
            MailBoxEntity.updateStatus(this);
        }
    }
    //}}}

    //{{{ stop() method
    public synchronized void stop() throws DBException, InfoException {
        if (timer != null) {
            timer.cancel();
            timer = null;
            Log.info("Stopped the mailbox "+getName()+", thread "
                     +thread);
            thread = null;
        }
        mailBox = null;
        if (active) {
            setActive(false);
            MailBoxEntity.updateStatus(this);
        }
    }
    //}}}

    //{{{ updateLastFetch() method
    private void updateLastFetch() {
        lastFetchTime = System.currentTimeMillis();
    }
    //}}}

    //{{{ isLastFetchStale() method
    /**
     * isLastFetchStale indicates if there has not been a fetch on the inbox
     * for over 24 hours
     */
    private boolean isLastFetchStale() {
        return (System.currentTimeMillis() - lastFetchTime) > TWENTY_FOUR_HOURS;
    }
    //}}}

    //{{{ helper methods
    private static String normalizeKey(String key) {
        // make the key all lower case because host and email address are
        // treated case insensitive
        return key==null?key:key.toLowerCase();
    }

    private static String makeAddress(String host, String username) {
        StringBuffer buf = new StringBuffer(username);
        buf.append('@').append(host);
        return buf.toString();
    }
    //}}}

    //{{{ buildProperties() method

    private Properties buildProperties() {
        Properties props = new Properties();
        if (properties != null) {
            try {
                props.load(StringUtil.makeInputStream(
                    // convert the semicolon delimited properties into 
                    // new lines
                    properties.replace(';', '\n')));
            } catch (Exception e) {
                Log.error("Bad properties of the mailbox "+getName(), e);
            }
        }

        String protocol = props.getProperty("mail.store.protocol", "pop3");
        StringBuffer type = new StringBuffer("mail.");
        type.append(protocol).append('.');
        props.setProperty("mail.store.protocol", protocol);
        props.setProperty(type.append("host").toString(), host);
        props.setProperty("mail.user", username);
        if (password != null) {
            props.setProperty("mail.password", password);
        }

        int typeLen = type.length();
        type.delete(typeLen-4, typeLen).append("auth");
        String key = type.toString();
        props.setProperty(key, props.getProperty(
            key, "true"));

        return props;
    }
    //}}}

    //{{{ getEmailAddress() method
    public EmailAddress getEmailAddress() {
        return emailAddress;
    }
    //}}}

    //{{{ getName() method
    public String getName() {
        if (username != null && username.indexOf('@') != -1) {
            return makeAddress(host, username);
        } else {
            return emailAddress!=null
                ?emailAddress.getAddress():null;
        }
    }
    //}}}

    //{{{ getHost() method
    public String getHost() {
        return host;
    }
    //}}}

    //{{{ getUsername() method
    public String getUsername() {
        return username;
    }
    //}}}

    //{{{ getPassword() method
    public String getPassword() {
        return password;
    }
    //}}}

    //{{{ getProjectId() method
    public String getProjectId() {
        return projectId;
    }
    //}}}

    //{{{ getAssignable() method
    public String getAssignable() {
        return assignable;
    }
    //}}}

    //{{{ getRefreshTime() method
    public int getRefreshTime() {
        return (int)(refreshInterval / 60000);
    }
    //}}}

    //{{{ getProperties() method
    public String getProperties() {
        return properties;
    }
    //}}}

    //{{{ isActive() method
    public boolean isActive() {
        return active;
    }
    //}}}

    //{{{ setActive() method
    public void setActive(boolean active) {
        this.active = active;
    }
    //}}}

    //{{{ isPersisted() method
    public boolean isPersisted() {
        return persisted;
    }
    //}}}

    //{{{ setPersisted() method
    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }
    //}}}

    //{{{ pollMail() method
    private synchronized void pollMail() {
        if (Project.stage != 0 || thread == null) {
            thread = Thread.currentThread();
            Log.info(thread+" polls the mailbox "
                     +getName()+".");
        }

        try {
            // if another primary node is running, this node should not
            // poll the mail boxes
            URL nodeURL = ReloadableManager.getOtherPrimaryNode();
            if (nodeURL != null) {
                if (Log.doDebug()) {
                    Log.debug("Another primary node polls the mailboxes: "
                              +nodeURL);
                }
                return;
            }
            // need to check here if the MailBoxDaemonCluster has changed 
            // because it can change at any time without notice, regardless 
            // of when the lists are read
            if (MailBoxDaemonCluster.isStaled()) {
                Log.info("The mailboxes changed on another node; reloading them");
                // the reload takes the class lock, which add() holds while it waits for this
                // daemon: it runs on this timer once the poll has let go of the daemon
                timer.schedule(new TimerTask() {
                    public void run() {
                        try {
                            reload();
                        } catch (Exception e) {
                            MailBoxDaemonCluster.invalidate();
                        }
                    }
                }, 0);
                return;
            }            
        } catch(Throwable e) {
            try {
                Log.error(e);
            } catch(Throwable e1) {
                e.printStackTrace();
            }
        }
        
        try {
            int numMessages = 0;
            byte[][] emails = mailBox.read();
            numMessages = emails.length;
            for (int i=0; i<numMessages; i++) {
                EmailedIssue issue = new EmailedIssue(projectId, assignable, 
                                                      emails[i]);
                issue.save();
                // null out the added object to prevent a memory leak
                emails[i] = null;
            }

            if (errorCount > 0) {
                Log.info("Read the mailbox "+getName()
                         +" again, errors left: "+(errorCount--)
                         +", mails: "+numMessages);
            } else if (isLastFetchStale()) {
                // the last logged fetch was over 24 hours ago
                Log.info("Read the mailbox "+getName()+", mails: "
                         +numMessages);
                updateLastFetch();
            } else if (Log.doDebug()) {
                Log.debug("Read the mailbox "+getName()
                          +", mails: "+numMessages);
            }
        } catch (Throwable e) {
            try {
                errorCount++;
                if (errorCount < 20) {
                    Log.error("Error "+(errorCount)
                              +" reading the mailbox "+getName(), e);
                } else if (errorCount <= maxErrorCount) {
                    // after 20 errors only the exception message is
                    // logged to keep the log small
                    Log.error("Error "+(errorCount)
                              +" reading the mailbox "+getName()+": "
                              +e.getMessage());
                } else {
                    // after more than maxErrorCount errors, stop the
                    // inbox and send an email notification to the SystemAdmin
                    stop();
                    Log.error("Error "+(errorCount)
                              +" reading the mailbox, stopped: "+getName(), e);
                    String subject = "Mailbox stopped: "+getName();
                    StringBuffer msg = new StringBuffer("The mailbox was stopped after too many errors. The last one: ");
                    msg.append(e.getMessage());
                    Mailer.getMailer().send(SystemAdmin.getEmail(), subject, 
                                            msg.toString(), false);
                }

                // if the error is a lack of connection to the host, then
                // the back off delays the next attempt
                boolean connectError = false;
                if (e.getMessage() != null
                    && e.getMessage().startsWith("Could not connect to ")) {
                    connectError = true;
                }

                if (connectError) {
                    // wait 4 minutes plus one minute per error,
                    // at most 22 minutes
                    int exponent = errorCount;
                    if (exponent >= 18) {
                        exponent = 18;
                    }
                    // wait() lets go of the daemon, so its stop and start don't wait for the back-off
                    wait(240000 + 60000 * exponent);
                }
            } catch (Throwable e1) {
                e.printStackTrace();
            }
        }
    }
    //}}}

    //{{{ isAlive() method
    public boolean isAlive() {
        if (active && timer == null) {
            // the timer is stopped while the daemon is active
            Log.error("The timer of the active mailbox "+getName()
                      +" is stopped, thread "+thread);
            return false;
        }
        if (timer != null) {
            try {
                // scheduling a task fails if the timer has been cancelled
                timer.schedule(new MailBoxIdleTask(this), 0);
                return true;
            } catch (IllegalStateException e) {
                Log.error(thread+" has a cancelled timer for the mailbox "
                          +getName()+".");
                return false;
            }
        }
        return false;
    }
    //}}}

    //{{{ main() method
    public static void main(String args[]) throws Exception {
        loadAll();

        add("localhost", "issues", 
            "demo", null, 0, "issues", null, 
            "A", true);
        add("localhost", "support", 
            "demo", null, 0, "support", null, 
            "D", true);

        String[] lists = lists();
        for (int i=0; i<lists.length; i++) {
            MailBoxDaemon maildir = getInstance(lists[i]);
            System.out.println(lists[i]+": "
                               +maildir.getName()+", active: "
                               +maildir.isActive());
        }
        System.out.println("issues@localhost is a mailbox: "+isMailBoxEmail(new EmailAddress(
            "issues@localhost")));

        if (lists.length > 0) {
            MailBoxDaemon maildir = getInstance(lists[0]);
            System.out.println("Switching the mailbox "
                               +maildir.getName()+", active: "
                               +maildir.isActive());
            if (maildir.isActive()) {
                maildir.stop();
                Thread.sleep(30000);
                maildir.start();
            } else {
                maildir.start();
                Thread.sleep(30000);
                maildir.stop();
            }
        }
        
    }
    //}}}

    
    //{{{ pollDaemon() method (for the timer task only)
    static void pollDaemon(MailBoxDaemon daemon) {
        daemon.pollMail();
    }
    //}}}
    

    //{{{ decryptString() method
    // reverses the XOR obfuscation of the string constants
    private static String decryptString(String toEncrypt) {
	char[] chars = toEncrypt.toCharArray();
	int maxIndex = chars.length;

	for(int index=0; index<maxIndex ; index++) {
	    int key;
	    switch (index % 5) {
	    case 0:
		key = 44;
		break;
	    case 1:
		key = 20;
		break;
	    case 2:
		key = 94;
		break;
	    case 3:
		key = 107;
		break;
	    default:
		key = 108;
		break;
	    }
	    chars[index] = (char) ((int) chars[index] ^ key);
	}

	return new String(chars);
    }
    //}}}

}
//}}}
