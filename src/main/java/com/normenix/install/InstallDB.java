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
  private Pair[] list;
  private String system, driverPath;
  private Map systemSettings;
  private String[] settings;
  private String firstDriverPath, secondDriverPath,
                 thirdDriverPath, driverClasspath,
                 adminPassword, adminEmail;
  private String[] configLines;
  private Class driverClass;
  private static boolean initialized3, driverCopied;
  static Class stringClass;

  public InstallDB() throws Exception
    {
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
      url.append(decodeString("")).append(getDatabase());
      }
    else
      if (isMysql())
        {
        url.append(decodeString("")).append(getHost()).append(':').append(getPort()).
                append('/').append(getDatabase());
        }
      else
        if (isMssql())
          {
          if (driver.startsWith(decodeString("")))
            {
            url.append(decodeString("")).append(
              getHost()).append(':').append(getPort()).append(
              decodeString("")).append(getDatabase());
            }
          else
            if (driver.startsWith(decodeString("")))
              {
              url.append(decodeString("")).append(getHost()).append(':').
                      append(getPort()).append(decodeString("")).append(getDatabase());
              }
            else
              if (driver.startsWith(decodeString("")))
                {
                url.append(decodeString("")).append(
                  getHost()).append(':').append(getPort()).append(
                  decodeString("")).append(getDatabase());
                }
              else
                if (driver.endsWith(decodeString("")))
                  {
                  url.append(decodeString("")).append(getHost()).append(':').
                          append(getPort()).append('/').append(getDatabase());
                  }
          }
        else
          if (isOracle())
            {
            url.append(decodeString(""));
            if (! (getDatabase() != null && getDatabase().length() > 0 &&
                   getDatabase().charAt(0) == '@'))
              {
              url.append('@').append(getHost()).append(':').append(getPort());
              if (getHost().startsWith(decodeString("")))
                url.append('/');
              else
                url.append(':');
              }
            url.append(getDatabase());
            }
          else
            if (!decodeString("").equals(system) && !decodeString("").equals(system))
              {
              if (decodeString("").equals(system))
                {
                url.append(decodeString("")).append(
                  getHost()).append(':').append(getPort()).append(
                  '/').append(getDatabase());
                }
              else
                if (decodeString("").equals(system))
                  {
                  url.append(decodeString("")).append(getHost()).append(':').
                          append(getPort()).append('/').append(getDatabase());
                  }
                else
                  if (decodeString("").equals(system))
                    {
                    url.append(decodeString("")).
                            append(getDatabase());
                    }
              }
            else
              {
              url.append(decodeString("")).append(system).append(decodeString(""));
              if (getHost() != null && getHost().length() > 0)
              url.append(getHost()).append('/');
              url.append(getDatabase());
              }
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
    testConnection();
    String systemKey = decodeString("");
    String urlKey = decodeString("") + system + decodeString("");
    String usernameKey = decodeString("") + system + decodeString("");
    String passwordKey = decodeString("") + system + decodeString("");
    for (int i = 0; i < configLines.length; ++i)
      {
      if (configLines[i].trim().indexOf(systemKey) == 0)
        {
        configLines[i] = systemKey + system;
        break;
        }
      }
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
            configLines[i] = passwordKey + '=' +
                    (new SecureData(getPassword())).getEncrypted();
            }
      }
    FileUtil.copyTextArrayToFile(configLines, installDir +
                                 decodeString(""), encoding);
    }

  private void load() throws Exception
    {
    list = makePair(decodeString(""));
    configLines = FileUtil.copyFileToTextArray(installDir +
                                               decodeString(""),
                                               encoding);
    Properties p = PropertyLoader.getProperties(decodeString(""));
    system = (String)p.get(decodeString(""));
    systemSettings = new HashMap();
    // split each configured JDBC URL into database, host, port and suffix
    for (int i = 0; i < list.length; ++i)
      {
      String system = list[i].name;
      String driver = p.getProperty(decodeString("") + system +
                                    decodeString(""));
      String url = p.getProperty(decodeString("") + system +
                                 decodeString(""));
      String username = p.getProperty(decodeString("") + system +
                                      decodeString(""));
      String password = p.getProperty(decodeString("") + system +
                                      decodeString(""));
      String database = null;
      String host = null;
      String port = null;
      String urlSuffix = null;
      String otherDriver = null;
      if (decodeString("").equals(system) || decodeString("").equals(system))
        {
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
        if (decodeString("").equals(system))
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
              host = url.substring(url.lastIndexOf(decodeString("")) + 2, pos);
              pos = host.indexOf(':');
              if (pos > 0)
                {
                port = host.substring(pos + 1);
                host = host.substring(0, pos);
                }
              else
                port = decodeString("");
              }
            }
          }
        else
          if (decodeString("").equals(system) && driver != null)
            {
            if (driver.startsWith(decodeString("")))
              {
              if (url != null)
                {
                int pos = url.indexOf(';');
                if (pos > 0)
                  {
                  StringTokenizer tokenizer = new StringTokenizer(
                    url.substring(pos + 1), "");
                  StringBuffer sb = new StringBuffer();
                  while (tokenizer.hasMoreTokens())
                    {
                    String value = tokenizer.nextToken();
                    if (value.toLowerCase().indexOf(decodeString("")) !=
                        -1)
                      database = value.substring(value.indexOf('=') + 1);
                    else
                      sb.append(';').append(value);
                    }
                  if (sb.length() > 0)
                    urlSuffix = sb.toString();
                  host = url.substring(url.lastIndexOf(decodeString("")) + 2, pos);
                  pos = host.indexOf(':');
                  if (pos > 0)
                    {
                    port = host.substring(pos + 1);
                    host = host.substring(0, pos);
                    }
                  else
                    port = decodeString("");
                  }
                }
              }
            else
              if (driver.startsWith(decodeString("")))
                {
                if (url != null)
                  {
                  int pos = url.indexOf('?');
                  int start = url.lastIndexOf(decodeString("")) + 8;
                  if (start > 0 && pos > start)
                    {
                    StringTokenizer tokenizer = new StringTokenizer(
                      url.substring(pos + 1), "");
                    StringBuffer sb = new StringBuffer();
                    while (tokenizer.hasMoreTokens())
                      {
                      String value = tokenizer.nextToken();
                      if (value.toLowerCase().indexOf(decodeString("")) !=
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
                      port = decodeString("");
                    }
                  }
                }
              else
                if (driver.endsWith(decodeString("")))
                  {
                  if (url != null)
                    {
                    int pos = url.lastIndexOf('/');
                    int pos2 = url.lastIndexOf(decodeString("")) + 2;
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
                        port = decodeString("");
                      }
                    }
                  }
            }
          else
            if (decodeString("").equals(system) && driver != null &&
                driver.startsWith(decodeString("")))
              {
              if (url != null)
                {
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
                      port = decodeString("");
                    }
                  }
                }
              }
            else
              if (decodeString("").equals(system) ||
                  decodeString("").equals(system))
                {
                if (url != null)
                  {
                  int slashIndex = url.lastIndexOf('/');
                  if (slashIndex > 0)
                    {
                    int commaIndex = url.indexOf(';');
                    if (commaIndex == -1)
                      database = url.substring(slashIndex + 1);
                    else
                      {
                      urlSuffix = url.substring(commaIndex);
                      database = url.substring(slashIndex + 1,
                                               commaIndex);
                      }
                    int start = url.lastIndexOf(decodeString(""));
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
                if (decodeString("").equals(system))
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
                      host = url.substring(url.lastIndexOf(decodeString("")) + 2, pos);
                      pos = host.indexOf(':');
                      if (pos > 0)
                        {
                        port = host.substring(pos + 1);
                        host = host.substring(0, pos);
                        }
                      else
                        port = decodeString("");
                      }
                    }
                  }
                else
                  if (decodeString("").equals(system) && driver != null &&
                      driver.startsWith(decodeString("")))
                    {
                    if (url != null)
                      {
                      int pos = url.lastIndexOf('/');
                      if (pos > 0)
                        {
                        database = url.substring(pos + 1);
                        host = url.substring(url.lastIndexOf(
                          decodeString("")) + 4, pos);
                        pos = host.indexOf(':');
                        if (pos > 0)
                          {
                          port = host.substring(pos + 1);
                          host = host.substring(0, pos);
                          }
                        else
                          port = decodeString("");
                        }
                      }
                    }
                  else
                    {
                    otherDriver = decodeString("");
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
    return isAccess() || isMysql();
    }

  public boolean isAccess()
    {
    return decodeString("").equals(system);
    }

  public boolean isMysql()
    {
    return decodeString("").equals(system);
    }

  public boolean isMssql()
    {
    return decodeString("").equals(system);
    }

  public boolean isPointBase()
    {
    return !isOtherDriver() && decodeString("").equals(system);
    }

  public boolean isSQL2000()
    {
    return !isOtherDriver() && isMssql() && getDriver().startsWith(
        decodeString(""));
    }

  public boolean isOracle()
    {
    return decodeString("").equals(system);
    }

  public boolean isOtherDriver()
    {
    return settings[7] != null;
    }

  public void setDriverJar() throws Exception
    {
    File file = new File(driverPath);
    if (!file.exists())
      {
      String errMsg = decodeString("");
      throw new Exception(errMsg);
      }
    else
      if (!isSQL2000() && file.isDirectory())
        {
        String errMsg = decodeString("");
        throw new Exception(errMsg);
        }
    if (isSQL2000())
      {
      if (file.isFile())
        {
        String errMsg = decodeString("");
        throw new Exception(errMsg);
        }
      File file1 = null, file2 = null, file3 = null;
      if ( (file1 = new File(driverPath, decodeString(""))).exists() &&
           (file2 = new File(driverPath,
                             decodeString(""))).exists() &&
           (file3 = new File(driverPath,
                             decodeString(""))).exists())
        {
        firstDriverPath = file1.getPath();
        secondDriverPath = file2.getPath();
        thirdDriverPath = file3.getPath();
        driverClasspath = firstDriverPath + pathSeparator +
                          secondDriverPath + pathSeparator + thirdDriverPath;
        }
      else
        {
        String errMsg = decodeString("");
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
      String dir = new StringBuffer(home).append(osProperty).
                   append(decodeString("")).toString();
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
      password = sd.getDecrypted(decodeString(""));
    if (sd.getError() != null)
      errMsg = new StringBuffer(decodeString("")).append(password).
               append(decodeString("")).append(
        sd.getError().getMessage()).toString();
    else
      if (driverClasspath == null || driverClasspath.length() == 0)
        errMsg = (new TableManager()).test(getDriver(), buildUrl(),
                                           getUsername(), password);
      else
        {
        // test through a separate class loader that sees the chosen driver jars
        StringTokenizer st = new StringTokenizer(driverClasspath, pathSeparator);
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
        StringBuffer sb = new StringBuffer(home).append(osProperty).
                          append(decodeString("")).append(
            osProperty).append(decodeString(""));
        int pos = sb.length();
        String superClass = sb.toString();
        String driverInitListener = sb.delete(pos - 11, pos).
                                    append(decodeString("")).
                                    toString();
        url[i] = FileUtil.toURL(new File(superClass));
        url[i + 1] = FileUtil.toURL(new File(driverInitListener));
        url[i + 2] = FileUtil.toURL(new File(installDir));
        driverClass = (new URLClassLoader(
                url,
                Thread.currentThread().getContextClassLoader().getParent())).
              loadClass(decodeString(""));
        Class[] interfaces = new Class[]
        { stringClass != null ? stringClass : (stringClass = loadClass2(decodeString(""))),
        stringClass != null ? stringClass : (stringClass = loadClass2(decodeString(""))),
        stringClass != null ? stringClass : (stringClass = loadClass2(decodeString(""))),
        stringClass != null ? stringClass : (stringClass = loadClass2(decodeString(""))) };
        Object[] arguments = new Object[]
        {getDriver(), buildUrl(), getUsername(), password};
        errMsg = (String) (driverClass.getMethod(decodeString(""), interfaces)).
                  invoke(driverClass.newInstance(), arguments);
        }
    if (errMsg != null)
      throw new Exception(errMsg);
    }

  public void createTable() throws Exception
    {
    if (adminPassword == null || adminPassword.trim().length() == 0)
      {
      String errMsg = decodeString("");
      throw new Exception(errMsg);
      }
    else
      {
      String errMsg = null;
      if (driverClasspath == null || driverClasspath.length() == 0)
        {
        TableManager tm = new TableManager();
        errMsg = tm.createTables();
        if (errMsg == null)
          errMsg = tm.createAdmin(adminPassword, adminEmail);
        }
      else
        if (driverClass != null)
          {
          Object obj = driverClass.newInstance();
          errMsg = (String) (driverClass.getMethod(decodeString(""),
                             (Class[])null)).invoke(obj, (Object[])null);
          if (errMsg == null)
            {
            errMsg = (String) (driverClass.getMethod(decodeString(""),
                new Class[]
                {
                stringClass != null ? stringClass : (stringClass = loadClass2(decodeString(""))),
                stringClass != null ? stringClass : (stringClass = loadClass2(decodeString("")))
                })).invoke(obj, new Object[]
                {adminPassword, adminEmail});
            }
          }
        else
          if (driverClass == null)
            {
            errMsg = decodeString("");
            }
      if (errMsg != null)
        throw new Exception(errMsg);
      }
    }

  static Class loadClass2(String className)
    {
    try
      {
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
