package com.normenix.util.log;

import com.normenix.mail.Mailer;
import com.normenix.util.BooleanUtil;
import com.normenix.util.ClassLoaderUtil;
import com.normenix.util.FileUtil;
import com.normenix.util.PropertyLoader;
import com.normenix.util.ResourceFile;
import com.normenix.util.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * <p>Title: Log</p>
 * <p>Description: A simple generic logging utility.  The configuration is
 *    read from a properties resource.  When logging is enabled entries are
 *    appended to a log file, which is renamed to a date stamped name after
 *    a maximum number of entries or errors; otherwise entries go to the
 *    standard out.  Each message level (log, debug, info, warn, error) is
 *    enabled separately, an optional date format can be configured, and an
 *    optional mail is sent when the maximum error count is reached.</p>
 */
public class Log
{
   private static final int DEBUG_LEVEL = 0;
   private static final int LOG_LEVEL   = 1;
   private static final int INFO_LEVEL  = 2;
   private static final int WARN_LEVEL  = 3;
   private static final int ERROR_LEVEL = 4;

   private static final String FIRST_TEXT = "[DEBUG]";
   private static final String SECOND_TEXT = "[LOG]";
   private static final String THIRD_TEXT = "[INFO]";
   private static final String FOURTH_TEXT = "[WARN]";
   private static final String FIFTH_TEXT = "[ERROR]";
   private static final String SIXTH_TEXT = ": ";

   private static boolean   logEnabled;
   private static boolean   infoEnabled;
   private static boolean   debugEnabled;
   private static boolean   errorEnabled;
   private static boolean   warnEnabled;
   private static DateFormat dateFormat;
   private static PrintWriter  writer;
   private static String    initError = null;
   private static String    filePath;
   private static String    errorMailTo;
   private static String    errorMailSubject;

   private static int maxErrorCount;
   private static int maxMessageCount;
   private static int errorCount;
   private static int messageCount;

   private static final Log instance = new Log();

   /**
    * Get log for system values.
    *
    * @return Log
    */
   public static final Log getLog()
   {
      return instance;
   }


   /**
    * Set the writer for output messages.
    *
    * @param writer PrintWriter
    */
   public void setOut(PrintWriter writer)
   { setOut(writer, null); }


   /**
    * Set the writer for output messages and display message supplied.
    *
    * @param writer PrintWriter
    * @param newPath String
    */
   public void setOut(PrintWriter writer, String newPath)
   {
      if (Log.writer != null)
      {
         if (newPath != null)
            info(newPath);
         if (filePath != null) //a writer on the console leaves it open
            Log.writer.close();
      }
      Log.writer = writer;
   }


   /**
    * Set the output stream for output messages.
    *
    * @param stream OutputStream
    */
   public void setOut(OutputStream stream)
   { setOut(stream, null); }


   /**
    * Set the output stream for output messages and display message supplied.
    *
    * @param stream OutputStream
    * @param newPath String
    */
   public void setOut(OutputStream stream, String newPath)
   {
      setOut(new PrintWriter(stream), newPath);
   }


   /**
    * Returns true if debug messages are currently enabled.
    *
    * @return boolean
    */
   public static boolean doDebug()
   { return (debugEnabled); }


   /**
    * Sets debug messages to the state specified.  This does not change
    * the properties file.
    *
    * @param debug boolean
    */
   public static void setDebug(boolean debug)
   { debugEnabled = debug; }


   /**
    * Return string buffer containing current configuration and status.
    *
    * @return String that contains log configuration
    */
   public static String currentLog()
   {
      StringBuffer sb = new StringBuffer();
      if (initError == null)
         sb.append("Log settings:")
            .append(" debug=").append(debugEnabled)
            .append(" log=").append(logEnabled)
            .append(" info=").append(infoEnabled)
            .append(" warn=").append(warnEnabled)
            .append(" error=").append(errorEnabled)
            .append(" file=").append(filePath != null ? filePath : "standard out");
      else
         sb.append("Log not started: ")
            .append(initError);
      return sb.toString();
   }


   /**
    * Return the log directory.
    *
    * @return String log directory
    */
   public static String getLogDir()
   {
      if (filePath == null)
         return null;
      return new File(filePath).getParent();
   }


   /**
    * Return the log file.
    *
    * @return String log file path
    */
   public static String getFilePath()
   {
      return filePath;
   }


   /**
    * Return the log initialization error or null.
    *
    * @return String initialization error
    */
   public static String getInitError()
   {
      return writer == null ? initError : null;
   }


   /**
    * Write a log message.
    *
    * @param subject String Message Subject
    */
   public static void log(String subject)
   { log(subject, (Throwable) null); }


   /**
    * Write a debug message.
    *
    * @param subject String Message Subject
    */
   public static void debug(String subject)
   { debug(subject, (Throwable) null); }


   /**
    * Write an info message.
    *
    * @param subject String Message Subject
    */
   public static void info(String subject)
   { info(subject, (Throwable) null); }


   /**
    * Write a warn message.
    *
    * @param subject String Message Subject
    */
   public static void warn(String subject)
   { warn(subject, (Throwable) null); }


   /**
    * Write an error message.
    *
    * @param subject String Message Subject
    */
   public static void error(String subject)
   { error(subject, (Throwable) null); }


   /**
    * Write a log message.
    *
    * @param t Throwable write messages from a throwable
    */
   public static void log(Throwable t)
   { log((String) null, t); }


   /**
    * Write a debug message.
    *
    * @param t Throwable write messages from a throwable
    */
   public static void debug(Throwable t)
   { debug((String) null, t); }


   /**
    * Write an info message.
    *
    * @param t Throwable write messages from a throwable
    */
   public static void info(Throwable t)
   { info((String) null, t); }


   /**
    * Write a warn message.
    *
    * @param t Throwable write messages from a throwable
    */
   public static void warn(Throwable t)
   { warn((String) null, t); }


   /**
    * Write an error message.
    *
    * @param t Throwable write messages from a throwable
    */
   public static void error(Throwable t)
   { error((String) null, t); }


   /**
    * Write a log message.
    *
    * @param subject String Message Subject
    * @param t Throwable write messages from a throwable
    */
   public static void log(String subject, Throwable t)
   {
      if (logEnabled || debugEnabled)
         writeEntry(LOG_LEVEL, subject, t);
   }


   /**
    * Write a debug message.
    *
    * @param subject String Message Subject
    * @param t Throwable write messages from a throwable
    */
   public static void debug(String subject, Throwable t)
   {
      if (debugEnabled)
         writeEntry(DEBUG_LEVEL, subject, t);
   }


   /**
    * Write an info message.
    *
    * @param subject String Message Subject
    * @param t Throwable write messages from a throwable
    */
   public static void info(String subject, Throwable t)
   {
      if (infoEnabled)
         writeEntry(INFO_LEVEL, subject, t);
   }


   /**
    * Write a warn message.
    *
    * @param subject String Message Subject
    * @param t Throwable write messages from a throwable
    */
   public static void warn(String subject, Throwable t)
   {
      if (warnEnabled)
         writeEntry(WARN_LEVEL, subject, t);
   }


   /**
    * Write an error to log file with throwable and send a mail when the
    * maximum error count is reached.
    *
    * @param subject String Message Subject
    * @param t Throwable write messages from a throwable
    */
   public static void error(String subject, Throwable t)
   {
      if (errorEnabled)
      {
         writeEntry(ERROR_LEVEL, subject, t);
         if (errorMailTo != null && errorCount == maxErrorCount)
         {
            try
            {
               String sub = errorMailSubject;
               if (sub == null)
                  sub = new StringBuffer().append("Log errors reached ").append(maxErrorCount + 1).toString();
               String msg = new StringBuffer().append("See the log file ").append(filePath).toString();
               Mailer.getMailer().send(errorMailTo, sub, msg, false);
            }
            catch (Exception e)
            {
               debug(new StringBuffer().append("Error mail not sent: ")
                                 .append(e.getMessage()).toString());
            }
         }
      }
   }


   /**
    * Write the actual messages to the log file.
    *
    * @param level int
    * @param subject String Message Subject
    * @param t Throwable write messages from a throwable
    */
   private static synchronized void writeEntry(int level, String subject, Throwable t)
   {
      if (writer == null && filePath != null)
      {
         try
         { writer = new PrintWriter(new FileOutputStream(filePath, true)); }
         catch (FileNotFoundException fne) {}  //Ignore if the file cannot be opened
      }
      if (writer != null)
      {
         StringBuffer msg = new StringBuffer();
         switch (level)
         {
            case DEBUG_LEVEL:
               msg.append("[DEBUG]");
               break;
            case LOG_LEVEL:
               msg.append("[LOG]");
               break;
            case INFO_LEVEL:
               msg.append("[INFO]");
               break;
            case WARN_LEVEL:
               msg.append("[WARN]");
               break;
           case ERROR_LEVEL:
               writer.println();
               msg.append("[ERROR]");
               break;
         }
         msg.append(' ');
         if (dateFormat == null)
            msg.append(new Date());
         else
            msg.append(dateFormat.format(new Date()));
         msg.append(": ");
         writer.print(msg.toString());
         if (subject != null)
            writer.println(subject);
         if (t != null)
            t.printStackTrace(writer);
         writer.flush();
         if (level == ERROR_LEVEL)
            rolloverAfterError();
         else
            rolloverAfterMessage();
      }
      else if (level == ERROR_LEVEL)
      {
         if (subject != null)
            System.out.println(subject);
         if (t != null)
            t.printStackTrace();
      }
   }


   /**
    * Check for rollover after an error message.
    *
    */
   private static void rolloverAfterError()
   {
      if (errorCount < maxErrorCount)
      {
         errorCount++;
         messageCount++;
      }
      else
         rollOver();
   }


   /**
    * Check for rollover after a message.
    *
    */
   private static void rolloverAfterMessage()
   {
      if (messageCount < maxMessageCount)
         messageCount++;
      else
         rollOver();
   }


   /**
    * Rename the current log to another date stamped name and create a new
    * one to log future messages to.
    *
    */
   private static void rollOver()
   {
      if (writer != null && filePath != null)
      {
         boolean reopenWriter = false;
         try
         {
            String newFilePath = new StringBuffer(filePath).append('-')
                                   .append(new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())).toString();
            File backup = new File(newFilePath);
            if (backup.exists())
               return;
            File current = new File(filePath);
            if (current.exists())
            {
               //Close the writer before renaming the file
               writer.close();
               reopenWriter = true;
               current.renameTo(backup);
            }
            errorCount = 0;
            messageCount = 0;
         }
         catch (Exception fnf) {}
         finally
         {
            if (reopenWriter)
            {
               try { writer = new PrintWriter(new FileOutputStream(filePath, true)); }
               catch (FileNotFoundException fne) {}  //Ignore if the file cannot be opened
            }
         }
      }
   }


   private Log()
   {
      String propertiesName = "log";

      //Get the log entries properties from the properties file
      Properties prop = null;
      try
      { prop = PropertyLoader.getProperties(propertiesName); }
      catch (MissingResourceException mre)
      {
         initError = new StringBuffer().append("Log settings not found: ")
                        .append(mre.getMessage()).toString();
         return;
      }

      //Obtain logging properties
      String enabled     = prop.getProperty("enabled");
      String logPath     = prop.getProperty("path");
      String logEnabled  = prop.getProperty("log");
      String infoEnabled   = prop.getProperty("info");
      String debugEnabled  = prop.getProperty("debug");
      String errorEnabled  = prop.getProperty("error");
      String warnEnabled = prop.getProperty("warn");
      String dateFmt     = prop.getProperty("date.format");
      if (enabled != null && enabled.equalsIgnoreCase("true"))
      {
         if (logPath == null)
            logPath = "normenix.log";
         else if (logPath.trim().length() == 0)
            logPath = "normenix.log";
         logPath = logPath.trim();

         //Check whether the deployed path is absolute or relative
         StringBuffer alternateName = null;
         File file = new File(logPath);
         if (!file.isAbsolute())
         {
            String logDirName = "logs";

            try //Try a log directory beside the directory of the properties resource
            {
               String resourceName = new StringBuffer().append(propertiesName)
                                        .append(".properties").toString();
               File resource = ResourceFile.getFile(resourceName);
               if (resource != null && resource.exists())
               {
                  resource = resource.getParentFile();
                  String temp = resource.getParent();
                  file = new File(temp, logDirName);
                  if (!file.exists())
                     file.mkdir();
                  file = new File(file, logPath);
                  logPath = file.getPath();
               }
               else
               {
                  //Note where the resource was found, to report it in the log
                  String temp = ResourceFile.getURL(resourceName).toString();
                  int offset = temp.lastIndexOf('/');
                  if (offset != -1)
                     offset = temp.lastIndexOf('/', offset - 1);
                  if (offset != -1)
                     temp = temp.substring(0, offset);
                  alternateName = new StringBuffer("Log settings found in ").append(temp)
                               .append(" are not in a directory");
                  throw new RuntimeException(); //Continue with the fallback directories
               }
            }
            catch (RuntimeException re)
            {
               //Try a writable log directory under a configured system path
               File tempDir = null;
               String tempName = SystemProperties.getProperty("home.dir");
               file = tempName != null ? new File(tempName, logDirName) : null;
               if (file != null && (!file.exists() || !FileUtil.canWrite(file)))
                  file = null;
               if (file != null)
               {
                  file = new File(file, logPath);
                  logPath = file.getPath();
               }
               else
               {
                  //Try directories from the Java system properties
                  String uri = System.getProperty("jetty.logs");
                  if (uri == null)
                  {
                     uri = System.getProperty("catalina.home");
                     if (uri != null)
                        uri = new File(uri, "logs").getPath();
                  }
                  file = uri != null ? new File(uri) : null;
                  if (file == null || !file.exists() || !FileUtil.canWrite(file))
                  {
                     //Search for a directory near another system property path
                     uri = System.getProperty("user.dir");
                     tempDir = new File(uri).getParentFile();
                     if (tempDir != null)
                        tempDir = findLogDir(new File(uri).getParentFile(), "logs", ".log", 0);
                     else
                        tempDir = findLogDir(new File(uri), "logs", ".log", 0);
                     if (tempDir != null)
                        uri = tempDir.getPath();
                  }
                  tempDir = new File(uri, logPath);
                  logPath = tempDir.getPath();
                  if (alternateName == null)
                     alternateName = new StringBuffer("Log settings are not in a directory");
                  alternateName.append("; class loader: ").append(ClassLoaderUtil.getClassLoader())
                               .append(", log class loader: ");
                  if (cachedClass == null)
                     cachedClass = loadClass("com.normenix.util.log.Log");
                  alternateName.append(cachedClass.getClassLoader());
                  if (tempName == null)
                     alternateName.append("; home.dir: ").append("not set");
                  else
                     alternateName.append("; home.dir: ").append(tempName);
               }
            }
         }
         try
         {
            Log.filePath = logPath;
            PrintWriter tempWriter = new PrintWriter(new FileOutputStream(logPath, true));  //Turn on append
            Log.writer = tempWriter;
            if (alternateName != null) //Report the fallback location in the log
               Log.writer.println(alternateName.toString());
         }
         catch (FileNotFoundException fnfe)
         { initError = new StringBuffer().append("Log file not opened: ")
                       .append(fnfe.toString()).toString(); }
         catch (Exception e)
         { initError = new StringBuffer().append("Log file error: ")
                       .append(e.toString()).toString(); }
      }
      else
         writer = new PrintWriter(System.out);
      Log.logEnabled   = BooleanUtil.getBoolean(logEnabled, false);
      Log.debugEnabled = BooleanUtil.getBoolean(debugEnabled, false);
      Log.infoEnabled   = BooleanUtil.getBoolean(infoEnabled, false);
      Log.warnEnabled = BooleanUtil.getBoolean(warnEnabled, false);
      Log.errorEnabled = BooleanUtil.getBoolean(errorEnabled, false);
      if (dateFmt != null && dateFmt.length() > 0)
      {
         try { dateFormat   = new SimpleDateFormat(dateFmt); }
         catch (RuntimeException re) //Invalid pattern falls back to a default format
         { dateFormat   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); }
      }
      Log.errorMailTo = prop.getProperty("mail.to");
      if (errorMailTo != null && errorMailTo.trim().length() == 0)
         errorMailTo = null;

      try
      {
         Log.maxErrorCount = Integer.parseInt(prop.getProperty("max.errors")) - 1;
      }
      catch (Exception e)
      {
         //Left unset, the default below applies
      }
      if (Log.maxErrorCount < 1)
         Log.maxErrorCount = 500 - 1;
      try
      {
         Log.maxMessageCount = Integer.parseInt(prop.getProperty("max.messages")) - 1;
      }
      catch (Exception e)
      {
         //Left unset, the default below applies
      }
      if (Log.maxMessageCount < 1)
         Log.maxMessageCount = 20000 - 1;
      Log.errorMailSubject = prop.getProperty("mail.subject");
      if (Log.errorMailSubject != null && Log.errorMailSubject.trim().length() == 0)
         Log.errorMailSubject = null;
   }


   /**
    * Find a directory matching the filters under the specified directory,
    * searching its subdirectories as well.
    *
    * @param topDir File to look under
    * @param dirName String passed to the filters
    * @param suffix String passed to the filters
    * @param level current depth, subdirectories are only searched below 2
    */
   private File findLogDir(File topDir, String dirName, String suffix, int level)
   {
      File retValue = null;
      File[] tempTab = topDir.listFiles(new DirectoryOrSuffixFilter(this, dirName, suffix));
      if (tempTab != null && tempTab.length != 0)
         retValue = tempTab[0]; //Just get first in list
      else
      {
         if (level++ < 2)
         {
            tempTab = topDir.listFiles(new NonDirectorySuffixFilter(this, dirName, suffix));
            if (tempTab != null)
            {
               for (int i = 0; i < tempTab.length; i++)
               {
                  retValue = findLogDir(tempTab[i], dirName, suffix, level);
                  if (retValue != null)
                     return retValue;
               }
            }
         }
      }
      return retValue;
   }


   /**
    * @param args String[]
    */
   public static void main(String[] args)
   {
      debug("Log test: debug message");
      error("Log test: error message", new Exception("test exception"));
      System.out.println(currentLog());
   }


   public static boolean verboseFlag;
   static Class cachedClass;

   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
   }

   // Decodes an encoded string by XOR with a repeating five value key.
   private static String decrypt(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
         int key;
         switch (index % 5) {
            case 0:
               key = 85;
               break;
            case 1:
               key = 123;
               break;
            case 2:
               key = 36;
               break;
            case 3:
               key = 25;
               break;
            default:
               key = 107;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
         index++;
      } while (index < length);
      return new String(chars);
   }
}
