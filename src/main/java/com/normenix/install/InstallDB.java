/*
 * Holds the database settings an installer edits and writes back to database.properties. load
 * reads the list of supported systems, the current file lines and the configured properties, and
 * splits each system's JDBC URL into an eight-slot settings array keyed by system name. setSystem
 * picks the array that the getters and setters use, and buildUrl puts a URL back together from it.
 * Callers set the driver path and call setDriverJar before save. save tests the connection first,
 * which also loads the TableManager class that createTable needs when a driver classpath is in
 * use. copyDriver copies the chosen jars into the lib folder at most once per JVM.
 */
package com.normenix.install;

import com.normenix.persistence.TableManager;
import com.normenix.security.SecureData;
import com.normenix.util.FileUtil;
import com.normenix.util.PropertyLoader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class InstallDB extends Init
  {
  /**
   * Systems read from install/databases.properties; each pair's name is the system key used in the
   * property names and in systemSettings.
   */
  private Pair[] list;
  private String system, driverPath;
  /**
   * Maps a system key to its String[8] slots: 0 driver, 1 database, 2 host, 3 user, 4 password, 5
   * port, 6 URL suffix, 7 non-null when the whole URL is kept as given.
   */
  private Map systemSettings;
  /**
   * The same array object that systemSettings holds for the current system, so the setters below
   * change the map entry directly.
   */
  private String[] settings;
  private String firstDriverPath, secondDriverPath,
                 thirdDriverPath, driverClasspath,
                 adminPassword, adminEmail;
  /**
   * Lines of database.properties as read by load; save edits them in place and writes them all
   * back.
   */
  private String[] configLines;
  /**
   * TableManager as loaded through the driver class loader in testConnection; createTable needs it
   * when driverClasspath is set.
   */
  private Class driverClass;
  private boolean initialized3;
  /**
   * Static, so the copy in copyDriver happens at most once per JVM across all instances.
   */
  private static boolean driverCopied;
  /**
   * Cached String class for the reflective parameter lists, filled lazily through loadClass2.
   */
  static Class stringClass;
  private static final String pathSeparator = java.io.File.pathSeparator;

  public InstallDB() throws Exception
    {
    // initialized3 is an instance field that starts false, so every new instance runs load.
    if (!initialized3)
      {
      load();
      initialized3 = true;
      }
    }

  public Pair[] getList()
    {
    return list;
    }

  public int selectedIndex()
    {
    // Falls back to index 0 when the current system is not in the list.
    int ret = 0;
    for (int i = 0; i < list.length; ++i)
      {
      if (list[i].name.equals(system))
        {
        ret = i;
        break;
        }
      }
    return ret;
    }

  public String getSystem()
    {
    return system;
    }

  public void setSystem(String system)
    {
    this.system = system;
    // An unknown system gets a fresh array of eight nulls, which is also stored in the map, so
    // isOtherDriver is false and every getter returns null for it.
    settings = (String[])systemSettings.get(system);
    if (settings == null)
      {
      settings = new String[8];
      systemSettings.put(system, settings);
      }
    }

  public String getDriver()
    {
    return settings[0];
    }

  private String getUrlSuffix()
    {
    return settings[6];
    }

  private String buildUrl()
    {
    if (isOtherDriver())
      {
      return getDatabase();
      }
    String driver = getDriver();
    StringBuffer url = new StringBuffer();
    if (isAccess())
      {
      url.append("jdbc:odbc:").append(getDatabase());
      }
    else
      if (isMysql())
        {
        url.append("jdbc:mysql://").append(getHost()).append(':').append(getPort()).
                append('/').append(getDatabase());
        }
      else
        if (isMssql())
          {
          // For "mssql" the URL form depends on the driver class prefix. An unmatched driver
          // leaves the buffer empty, so only the suffix is returned.
          if (driver.startsWith("com.microsoft.jdbc"))
            {
            url.append("jdbc:microsoft:sqlserver://").append(
              getHost()).append(':').append(getPort()).append(
              ";DatabaseName=").append(getDatabase());
            }
          else
            if (driver.startsWith("com.microsoft.sqlserver"))
              {
              url.append("jdbc:sqlserver://").append(getHost()).append(':').
                      append(getPort()).append(";databaseName=").append(getDatabase());
              }
            else
              if (driver.startsWith("com.inet"))
                {
                url.append("jdbc:inetdae:").append(
                  getHost()).append(':').append(getPort()).append(
                  "?database=").append(getDatabase());
                }
              else
                if (driver.endsWith("jtds.jdbc.Driver"))
                  {
                  url.append("jdbc:jtds:sqlserver://").append(getHost()).append(':').
                          append(getPort()).append('/').append(getDatabase());
                  }
          }
        else
          if (isOracle())
            {
            url.append("jdbc:oracle:thin:");
            // A database value that already starts with '@' carries its own address, so host and
            // port are skipped. Otherwise host h, port 1521 and database orcl give @h:1521:orcl,
            // and host //h gives @//h:1521/orcl.
            if (! (getDatabase() != null && getDatabase().length() > 0 &&
                   getDatabase().charAt(0) == '@'))
              {
              url.append('@').append(getHost()).append(':').append(getPort());
              if (getHost().startsWith("//"))
                url.append('/');
              else
                url.append(':');
              }
            url.append(getDatabase());
            }
          else
            if (!"db2".equals(system) && !"derby".equals(system))
              {
              if ("postgresql".equals(system))
                {
                url.append("jdbc:postgresql://").append(
                  getHost()).append(':').append(getPort()).append(
                  '/').append(getDatabase());
                }
              else
                if ("sybase".equals(system))
                  {
                  url.append("jdbc:sybase:Tds:").append(getHost()).append(':').
                          append(getPort()).append('/').append(getDatabase());
                  }
                else
                  if ("pointbase".equals(system))
                    {
                    url.append("jdbc:pointbase:").
                            append(getDatabase());
                    }
              }
            else
              {
              url.append("jdbc:").append(system).append("://");
              if (getHost() != null && getHost().length() > 0)
              url.append(getHost()).append('/');
              url.append(getDatabase());
              }
    // The suffix keeps its own leading separator (?, ;, & or a comma), so it is appended as is.
    String urlSuffix = getUrlSuffix();
    if (urlSuffix != null)
      {
      url.append(urlSuffix);
      }
    return url.toString();
    }

  public String getDriverPath()
    {
    return driverPath;
    }

  public void setDriverPath(String driverPath)
    {
    if (driverPath != null)
      {
      // A null path is ignored and leaves the earlier value in place.
      this.driverPath = driverPath.trim();
      }
    }

  public String getHost()
    {
    return settings[2];
    }

  public void setHost(String host)
    {
    settings[2] = host;
    }

  public String getPort()
    {
    return settings[5];
    }

  public void setPort(String port)
    {
    settings[5] = port;
    }

  public String getUsername()
    {
    return settings[3];
    }

  public void setUsername(String username)
    {
    settings[3] = username;
    }

  public String getDatabase()
    {
    return settings[1];
    }

  public void setDatabase(String database)
    {
    settings[1] = database;
    }

  public String getPassword()
    {
    return settings[4];
    }

  public void setPassword(String password)
    {
    settings[4] = password;
    }

  public String getAdminPassword()
    {
    return adminPassword;
    }

  public void setAdminPassword(String adminPassword)
    {
    this.adminPassword = adminPassword;
    }

  public String getAdminEmail()
    {
    return adminEmail;
    }

  public void setAdminEmail(String adminEmail)
    {
    this.adminEmail = adminEmail;
    }

  public void save() throws Exception
    {
    // The connection is tested first, so a failed test throws before any line is changed or the
    // file is written.
    testConnection();
    String systemKey = "db.system=";
    String urlKey = "db." + system + ".url";
    String usernameKey = "db." + system + ".user";
    String passwordKey = "db." + system + ".password";
    // Only the first line that starts with db.system= after trimming is replaced, and the
    // replacement loses any leading whitespace.
    for (int i = 0; i < configLines.length; ++i)
      {
      if (configLines[i].trim().indexOf(systemKey) == 0)
        {
        configLines[i] = systemKey + system;
        break;
        }
      }
    // Only lines that already exist are rewritten; keys missing from the file are not added.
    for (int i = 0; i < configLines.length; ++i)
      {
      String s = configLines[i].trim();
      if (s.indexOf(urlKey) == 0)
        {
        configLines[i] = urlKey + '=' + buildUrl();
        }
      else
        if (s.indexOf(usernameKey) == 0)
          {
          configLines[i] = usernameKey + '=' + getUsername();
          }
        else
          if (s.indexOf(passwordKey) == 0)
            {
            // The password is written encrypted through SecureData, not in the form held in
            // settings.
            configLines[i] = passwordKey + '=' +
                    (new SecureData(getPassword())).getEncrypted();
            }
      }
    FileUtil.copyTextArrayToFile(configLines, installDir +
                                 "/database.properties", encoding);
    }

  private void load() throws Exception
    {
    // Everything below depends on this list. A system listed here but missing from the properties
    // still gets an entry whose slots are mostly null.
    list = makePair("install/databases.properties");
    configLines = FileUtil.copyFileToTextArray(installDir +
                                               "/database.properties",
                                               encoding);
    Properties p = PropertyLoader.getProperties("database");
    // The system currently configured becomes the selected one. setSystem is not called, so
    // settings stays null until a caller calls it.
    system = (String)p.get("db.system");
    systemSettings = new HashMap();
    // split each configured JDBC URL into database, host, port and suffix
    for (int i = 0; i < list.length; ++i)
      {
      String system = list[i].name;
      String driver = p.getProperty("db." + system +
                                    ".driver");
      String url = p.getProperty("db." + system +
                                 ".url");
      String username = p.getProperty("db." + system +
                                      ".user");
      String password = p.getProperty("db." + system +
                                      ".password");
      String database = null;
      String host = null;
      String port = null;
      String urlSuffix = null;
      String otherDriver = null;
      if ("access".equals(system) || "pointbase".equals(system))
        {
        // For example, jdbc:odbc:name,opt splits at the last ':' and then the first comma into
        // database name and suffix ,opt.
        if (url != null)
          {
          int pos = url.lastIndexOf(':');
          if (pos > 0)
            {
            database = url.substring(pos + 1);
            pos = database.indexOf(',');
            if (pos != -1)
              {
              urlSuffix = database.substring(pos);
              database = database.substring(0, pos);
              }
            }
          }
        }
      else
        if ("mysql".equals(system))
          {
          if (url != null)
            {
            int pos = url.lastIndexOf('/');
            if (pos > 0)
              {
              database = url.substring(pos + 1);
              int queryPos = database.indexOf('?');
              if (queryPos != -1)
                {
                urlSuffix = database.substring(queryPos);
                database = database.substring(0, queryPos);
                }
              host = url.substring(url.lastIndexOf("//") + 2, pos);
              pos = host.indexOf(':');
              if (pos > 0)
                {
                port = host.substring(pos + 1);
                host = host.substring(0, pos);
                }
              else
                port = "3306";
              }
            }
          }
        else
          if ("mssql".equals(system) && driver != null)
            {
            if (driver.startsWith("com.microsoft"))
              {
              if (url != null)
                {
                int pos = url.indexOf(';');
                if (pos > 0)
                  {
                  StringTokenizer tokenizer = new StringTokenizer(
                    url.substring(pos + 1), ";");
                  StringBuffer sb = new StringBuffer();
                  while (tokenizer.hasMoreTokens())
                    {
                    String value = tokenizer.nextToken();
                    if (value.toLowerCase().indexOf("databasename") !=
                        -1)
                      database = value.substring(value.indexOf('=') + 1);
                    else
                      sb.append(';').append(value);
                    }
                  if (sb.length() > 0)
                    urlSuffix = sb.toString();
                  host = url.substring(url.lastIndexOf("//") + 2, pos);
                  pos = host.indexOf(':');
                  if (pos > 0)
                    {
                    port = host.substring(pos + 1);
                    host = host.substring(0, pos);
                    }
                  else
                    port = "1433";
                  }
                }
              }
            else
              if (driver.startsWith("com.inet"))
                {
                if (url != null)
                  {
                  int pos = url.indexOf('?');
                  // The value 8 is the length of "inetdae:". For example,
                  // jdbc:inetdae:h:1433?database=db&x=1 gives host h, port 1433, database db and
                  // suffix &x=1, which buildUrl places after ?database=db.
                  int start = url.lastIndexOf("inetdae:") + 8;
                  if (start > 0 && pos > start)
                    {
                    StringTokenizer tokenizer = new StringTokenizer(
                      url.substring(pos + 1), "&");
                    StringBuffer sb = new StringBuffer();
                    while (tokenizer.hasMoreTokens())
                      {
                      String value = tokenizer.nextToken();
                      if (value.toLowerCase().indexOf("database") !=
                          -1)
                        database = value.substring(value.indexOf('=') + 1);
                      else
                        sb.append('&').append(value);
                      }
                    if (sb.length() > 0)
                      urlSuffix = sb.toString();
                    host = url.substring(start, pos);
                    pos = host.indexOf(':');
                    if (pos > 0)
                      {
                      port = host.substring(pos + 1);
                      host = host.substring(0, pos);
                      }
                    else
                      port = "1433";
                    }
                  }
                }
              else
                if (driver.endsWith("jtds.jdbc.Driver"))
                  {
                  if (url != null)
                    {
                    int pos = url.lastIndexOf('/');
                    int pos2 = url.lastIndexOf("//") + 2;
                    int pos3 = url.indexOf(';');
                    if (pos2 > 0 && pos > pos2)
                      {
                      if (pos3 != -1)
                        {
                        database = url.substring(pos + 1, pos3);
                        urlSuffix = url.substring(pos3);
                        }
                      else
                        database = url.substring(pos + 1);
                      host = url.substring(pos2, pos);
                      pos = host.indexOf(':');
                      if (pos > 0)
                        {
                        port = host.substring(pos + 1);
                        host = host.substring(0, pos);
                        }
                      else
                        port = "1433";
                      }
                    }
                  }
            }
          else
            if ("oracle".equals(system) && driver != null &&
                driver.startsWith("oracle.jdbc"))
              {
              if (url != null)
                {
                // For example, jdbc:oracle:thin:@h:1521:orcl has no '/', so the last ':' splits
                // off database orcl and host h:1521 becomes host and port. @//h:1521/svc gives
                // database svc and host //h, which buildUrl turns back into the same form.
                int pos = url.lastIndexOf('/');
                if (pos <= 0)
                  pos = url.lastIndexOf(':');
                if (pos > 0)
                  {
                  database = url.substring(pos + 1);
                  int atPos = url.lastIndexOf('@');
                  if (atPos < pos)
                    {
                    host = url.substring(atPos + 1, pos);
                    pos = host.indexOf(':');
                    if (pos > 0)
                      {
                      port = host.substring(pos + 1);
                      host = host.substring(0, pos);
                      }
                    else
                      port = "1521";
                    }
                  }
                }
              }
            else
              if ("db2".equals(system) ||
                  "derby".equals(system))
                {
                if (url != null)
                  {
                  int slashIndex = url.lastIndexOf('/');
                  if (slashIndex > 0)
                    {
                    int semicolonIndex = url.indexOf(';');
                    if (semicolonIndex == -1)
                      database = url.substring(slashIndex + 1);
                    else
                      {
                      urlSuffix = url.substring(semicolonIndex);
                      database = url.substring(slashIndex + 1,
                                               semicolonIndex);
                      }
                    int start = url.lastIndexOf("//");
                    String hostPort = null;
                    if (slashIndex > start + 2)
                      hostPort = url.substring(start + 2, slashIndex);
                    if (hostPort != null)
                      {
                      int colonIndex = hostPort.indexOf(':');
                      if (colonIndex > 0)
                        {
                        host = hostPort.substring(0, colonIndex);
                        port = hostPort.substring(colonIndex + 1);
                        }
                      else
                        if (colonIndex == -1)
                          host = hostPort;
                      }
                    }
                  }
                }
              else
                if ("postgresql".equals(system))
                  {
                  if (url != null)
                    {
                    int pos = url.lastIndexOf('/');
                    if (pos > 0)
                      {
                      database = url.substring(pos + 1);
                      int queryPos = database.indexOf('?');
                      if (queryPos != -1)
                        {
                        urlSuffix = database.substring(queryPos);
                        database = database.substring(0, queryPos);
                        }
                      host = url.substring(url.lastIndexOf("//") + 2, pos);
                      pos = host.indexOf(':');
                      if (pos > 0)
                        {
                        port = host.substring(pos + 1);
                        host = host.substring(0, pos);
                        }
                      else
                        port = "5432";
                      }
                    }
                  }
                else
                  if ("sybase".equals(system) && driver != null &&
                      driver.startsWith("com.sybase"))
                    {
                    if (url != null)
                      {
                      // For example, jdbc:sybase:Tds:h:5000/db gives database db, host h and port
                      // 5000 (also the default). The value 4 is the length of "Tds:".
                      int pos = url.lastIndexOf('/');
                      if (pos > 0)
                        {
                        database = url.substring(pos + 1);
                        host = url.substring(url.lastIndexOf(
                          "Tds:") + 4, pos);
                        pos = host.indexOf(':');
                        if (pos > 0)
                          {
                          port = host.substring(pos + 1);
                          host = host.substring(0, pos);
                          }
                        else
                          port = "5000";
                        }
                      }
                    }
                  else
                    {
                    // This branch is reached by any system not matched above, including "oracle"
                    // or "sybase" with a null or other driver. The whole URL is kept in the
                    // database slot and buildUrl returns it unchanged. An "mssql" entry with an
                    // unmatched driver does not reach this branch and keeps null fields.
                    otherDriver = "true";
                    database = url;
                    }
      String[] setting = new String[8];
      setting[0] = driver;
      setting[1] = database;
      setting[2] = host;
      setting[3] = username;
      setting[4] = password;
      setting[5] = port;
      setting[6] = urlSuffix;
      setting[7] = otherDriver;
      systemSettings.put(system, setting);
      }
    }

  public boolean hasDriver()
    {
    // Both keys count as having a driver, so copyDriver copies nothing for them.
    return isAccess() || isMysql();
    }

  public boolean isAccess()
    {
    return "access".equals(system);
    }

  public boolean isMysql()
    {
    return "mysql".equals(system);
    }

  public boolean isMssql()
    {
    return "mssql".equals(system);
    }

  public boolean isPointBase()
    {
    return !isOtherDriver() && "pointbase".equals(system);
    }

  public boolean isSQL2000()
    {
    // Reads the driver slot without a null check, so a system with no driver configured is not a
    // valid input here unless it is an other-driver entry.
    return !isOtherDriver() && isMssql() && getDriver().startsWith(
        "com.microsoft.jdbc");
    }

  public boolean isOracle()
    {
    return "oracle".equals(system);
    }

  public boolean isOtherDriver()
    {
    return settings[7] != null;
    }

  public void setDriverJar() throws Exception
    {
    // driverPath must have been set first; the checks use the trimmed path that setDriverPath
    // stored.
    File file = new File(driverPath);
    if (!file.exists())
      {
      String errMsg = "The driver file does not exist";
      throw new Exception(errMsg);
      }
    else
      if (!isSQL2000() && file.isDirectory())
        {
        String errMsg = "The driver must be a jar file, not a directory";
        throw new Exception(errMsg);
        }
    // In three-jar mode the path must be a directory holding all three jars. Their paths are
    // joined with the platform path separator, for example
    // a/msbase.jar:a/mssqlserver.jar:a/msutil.jar on Unix.
    if (isSQL2000())
      {
      if (file.isFile())
        {
        String errMsg = "Choose the directory that holds the three jars of the SQL Server 2000 driver";
        throw new Exception(errMsg);
        }
      File file1 = null, file2 = null, file3 = null;
      if ( (file1 = new File(driverPath, "msbase.jar")).exists() &&
           (file2 = new File(driverPath,
                             "mssqlserver.jar")).exists() &&
           (file3 = new File(driverPath,
                             "msutil.jar")).exists())
        {
        firstDriverPath = file1.getPath();
        secondDriverPath = file2.getPath();
        thirdDriverPath = file3.getPath();
        driverClasspath = firstDriverPath + pathSeparator +
                          secondDriverPath + pathSeparator + thirdDriverPath;
        }
      else
        {
        String errMsg = "The directory must hold msbase.jar, mssqlserver.jar and msutil.jar";
        throw new Exception(errMsg);
        }
      }
    else
      {
      driverClasspath = driverPath;
      }
    }

  public void copyDriver() throws Exception
    {
    if (!hasDriver() && !driverCopied)
      {
      // The target is the lib folder under home.
      String dir = new StringBuffer(home).append(fileSeparator).
                   append("lib").toString();
      if (isSQL2000())
        {
        FileUtil.cp(firstDriverPath, dir);
        FileUtil.cp(secondDriverPath, dir);
        FileUtil.cp(thirdDriverPath, dir);
        }
      else
        FileUtil.cp(driverPath, dir);
      driverCopied = true;
      }
    }

  private void testConnection() throws Exception
    {
    String errMsg = null;
    String password = getPassword();
    SecureData sd = new SecureData(password);
    if (sd.isEncrypted())
      password = sd.getDecrypted("normenix");
    if (sd.getError() != null)
      errMsg = new StringBuffer("Cannot decrypt the password ").append(password).
               append(": ").append(
        sd.getError().getMessage()).toString();
    else
      if (driverClasspath == null || driverClasspath.length() == 0)
        errMsg = (new TableManager()).test(getDriver(), buildUrl(),
                                           getUsername(), password);
      else
        {
        // test through a separate class loader that sees the chosen driver jars
        StringTokenizer st = new StringTokenizer(driverClasspath, pathSeparator);
        // The counter i ends equal to the number of classpath entries, and the URL array keeps
        // three more slots after them.
        ArrayList list = new ArrayList(st.countTokens());
        int i = 0;
        while (st.hasMoreTokens())
          {
          list.add(st.nextToken());
          i++;
          }
        URL[] url = new URL[i + 3];
        for (int j = 0; j < i; ++j)
          {
          url[j] = FileUtil.toURL(new File( (String)list.get(j)));
          }
        StringBuffer sb = new StringBuffer(home).append(fileSeparator).
                          append("lib").append(
            fileSeparator).append("servlet.jar");
        // The value 11 is the length of "servlet.jar", so deleting it and appending gives the path
        // of normenix.jar in the same lib folder.
        int pos = sb.length();
        String servletJar = sb.toString();
        String normenixJar = sb.delete(pos - 11, pos).
                                    append("normenix.jar").
                                    toString();
        url[i] = FileUtil.toURL(new File(servletJar));
        url[i + 1] = FileUtil.toURL(new File(normenixJar));
        url[i + 2] = FileUtil.toURL(new File(installDir));
        // The parent is the context loader's parent, so normal parent-first delegation looks there
        // first and then in the driver jars, the two lib jars and installDir for TableManager and
        // the driver.
        driverClass = (new URLClassLoader(
                url,
                Thread.currentThread().getContextClassLoader().getParent())).
              loadClass("com.normenix.persistence.TableManager");
        // test(String, String, String, String) is looked up on the loaded class and called on a
        // new instance. Its String result follows the same rule: null means success.
        Class[] parameterTypes = new Class[]
        { stringClass != null ? stringClass : (stringClass = loadClass2("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass2("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass2("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass2("java.lang.String")) };
        Object[] arguments = new Object[]
        {getDriver(), buildUrl(), getUsername(), password};
        errMsg = (String) (driverClass.getMethod("test", parameterTypes)).
                  invoke(driverClass.newInstance(), arguments);
        }
    if (errMsg != null)
      throw new Exception(errMsg);
    }

  public void createTable() throws Exception
    {
    // A null or blank administrator password is rejected before any table is touched.
    if (adminPassword == null || adminPassword.trim().length() == 0)
      {
      String errMsg = "The administrator's password is required";
      throw new Exception(errMsg);
      }
    else
      {
      String errMsg = null;
      if (driverClasspath == null || driverClasspath.length() == 0)
        {
        // The administrator account is created only if table creation returned no error message.
        TableManager tm = new TableManager();
        errMsg = tm.createTables();
        if (errMsg == null)
          errMsg = tm.createAdmin(adminPassword, adminEmail);
        }
      else
        if (driverClass != null)
          {
          // The same instance serves both reflective calls, so createAdmin runs on the object that
          // created the tables.
          Object obj = driverClass.newInstance();
          errMsg = (String) (driverClass.getMethod("createTables",
                             (Class[])null)).invoke(obj, (Object[])null);
          if (errMsg == null)
            {
            errMsg = (String) (driverClass.getMethod("createAdmin",
                new Class[]
                {
                stringClass != null ? stringClass : (stringClass = loadClass2("java.lang.String")),
                stringClass != null ? stringClass : (stringClass = loadClass2("java.lang.String"))
                })).invoke(obj, new Object[]
                {adminPassword, adminEmail});
            }
          }
        else
          if (driverClass == null)
            {
            // driverClass is set only by the reflective branch of testConnection, so save must
            // have succeeded with a driver classpath before this point.
            errMsg = "Test the database connection first";
            }
      if (errMsg != null)
        throw new Exception(errMsg);
      }
    }

  static Class loadClass2(String className)
    {
    try
      {
      // A missing class is turned into a NoClassDefFoundError that carries the original exception
      // as its cause, so callers need no checked exception.
      return Class.forName(className);
      }
    catch (ClassNotFoundException e)
      {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
    }

  private static String decodeString(String content)
    {
    // string constants are stored XOR-ed with a repeating five-value key
    char chars[] = content.toCharArray();
    // Each character is XOR-ed with the key value picked by its index modulo 5, so applying the
    // method twice returns the input. The loop body runs before the bound is checked, so the input
    // must not be empty.
    int count = chars.length;
    int i = 0;
    do
      {
      chars[i] = (char)(chars[i] ^ ((i % 5 == 0) ? 120 : ((i % 5 == 1) ? 127 : ((i % 5 == 2) ? 63 : ((i % 5 == 3) ? 66 : 79)))));
      i++;
      }
    while (i < count);
    return new String(chars);
    }
  }
