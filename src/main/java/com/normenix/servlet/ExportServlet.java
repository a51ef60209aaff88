/*
 * Streams the current project's data to the browser as a CSV download. Either a saved report ("3")
 * or an issue list filtered by a query ("1" for the person's own query, "2" for the query kept in
 * the session) is chosen by the "export" request parameter. init() resolves once which base URL
 * goes into issue-list exports, and doGet() reads it on every request. Each failure, whether a
 * missing parameter, missing report, empty report or missing query or list, redirects to a JSP
 * with a localized message instead of writing CSV.
 */
package com.normenix.servlet;

import com.normenix.bean.CsvExport;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.Report;
import com.normenix.util.DateTime;
import com.normenix.util.MessageCode;
import com.normenix.util.SystemProperties;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ExportServlet extends BaseServlet {

  private final static String empty = "";
  /**
   * Read only when no usable export.url is configured; otherwise it stays false.
   */
  private boolean useServerUrl;
  /**
   * Explicit base URL for exported links; null means none is configured or the configured value
   * was too short.
   */
  private String exportUrl = null;
          
  public void init(ServletConfig config) throws ServletException
  {                 
     super.init(config);

     exportUrl = SystemProperties.getProperty(encrypted[0]);
     if ((exportUrl != null) && (exportUrl.length() < 8))
       exportUrl = null;

     // The server-URL flag (default false) is consulted only as a fallback to an explicit URL.
     if (exportUrl == null)
       useServerUrl = SystemProperties.getPropertyAsBoolean(encrypted[1], false);
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp)
                     throws ServletException, IOException 
  {
    // When skipChecks is false, every guard below is active and each failure ends in a redirect
    // followed by return.
    boolean check = BaseServlet.skipChecks;
    HttpSession session = req.getSession(false);
    Person person = getPerson(session, req, resp);
    if (!check && person == null)
      return;
    if (!check)
    {
      try
      {
        setProject(session, person, req);
      }
      catch (Exception ex)
      {
        // A failure to select the project sends the user to the list page with the exception's
        // localized error.
        String location = getPageUri(req, encrypted[2]).append(encode(req, getMessageError(session, ex))).toString();
        resp.sendRedirect(location);
        return;
      }
    }

    String export = req.getParameter(encrypted[3]);
    String encoding = req.getCharacterEncoding();
    String lang = SessionUtil.getLanguage(session);
    Project project = person.getProject();
    String pid = project.getId();

    if (!check && export == null)
    {
      String msg = MessageCode.get(encrypted[5], 
                SessionUtil.getLanguage(session));
      String location = getPageUri(req, encrypted[6]).append(encode(req, msg)).toString();
      resp.sendRedirect(location);
      if (!check) 
        return;
    }
    
    // Only the one-character value "3" takes the report path; longer values fall through to the
    // query branch.
    if (export.length() == 1 &&
        (check || export.charAt(0) == '3'))
    {
      Report report = SessionUtil.getReport(session, pid);
      if (!check && report == null)
      {
        String msg = MessageCode.get(encrypted[7], SessionUtil.getLanguage(session));
        String location = getPageUri(req, encrypted[8]).append(encode(req, msg)).toString();
        resp.sendRedirect(location);
        return;
      }
      if (report.isEmpty())
      {
        String msg = MessageCode.get(encrypted[9], SessionUtil.getLanguage(session));
        String location = getPageUri(req, encrypted[10]).append(encode(req, msg)).toString();
        resp.sendRedirect(location);
        return;
      }

      // The stream is obtained and headers set before CsvExport writes, since headers sent after
      // the body is committed would not reach the client.
      ServletOutputStream output = resp.getOutputStream();
      setExportHeaders(resp);
      CsvExport.export(report, output, encoding, lang);
      if (!check)
        return;
    }
    Query query = null;
    // "1" uses the query stored on the person and "2" the session's query for this project; any
    // other value leaves query null, which leads to the no-list redirect below.
    if (!check && export.length() == 1 &&
        export.charAt(0) == '1')
      query = person.getQuery();
    else if (export.length() == 1 &&
        (check || export.charAt(0) == '2'))
      query = SessionUtil.getQuery(session, pid);

    IssueList list = SessionUtil.getIssueList(session, pid);
    if (query == null || list == null)
    {
      String msg = MessageCode.get(encrypted[11], SessionUtil.getLanguage(session));
      String location = getPageUri(req, encrypted[12]).append(encode(req, msg)).toString();
      resp.sendRedirect(location);
      return;
    }

    ServletOutputStream output = resp.getOutputStream();
    setExportHeaders(resp);
    DateTime datetime = SessionUtil.getDateTime(session);
    // Issue rows are written with the resolved base URL, which may be null, plus the session's
    // date and time settings and the request encoding and language.
    CsvExport.export(query, list.getIssues(), getExportUrl(req), project, datetime, output, encoding, lang);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse resp) 
                     throws ServletException, IOException
  {
    // POST is handled exactly like GET.
    doGet(req, resp);
  }

  private void setExportHeaders(HttpServletResponse resp)
  {
    // Marks the response as a text/csv attachment named export.csv so browsers download it.
    resp.setContentType(encrypted[4]);
    resp.setHeader(encrypted[13], encrypted[14]);
  }

  private String getExportUrl(HttpServletRequest req)
  {
    if (exportUrl != null)
      return exportUrl;
    // An explicit URL wins; otherwise the request's server URL is used if enabled, else null.
    return useServerUrl ? getServerUrl(req) : null;
  }
   
  /**
   * Strings are looked up by position throughout the class, so reordering entries changes which
   * key, page or header each call uses.
   */
  static private String[] encrypted = {
    "export.url", 
    "export.server.url", 
    "/list.jsp?", 
    "export", 
    "text/csv",
    "export.missing",
    "/list.jsp?",
    "report.missing",
    "/report.jsp?",
    "report.empty",
    "/report.jsp?",
    "export.nolist",
    "/list.jsp?",
    "Content-Disposition",
    "attachment; filename=\"export.csv\"" 
  };

  // XORs each character with a repeating five-value key.
  private static String decodeString(String arg)
  {
    char[] input = arg.toCharArray();
    int i = 0;
    int rand;
    do {
        int j = input[i];
        // Position i uses key entry i % 5, so the sixth character (i = 5) reuses the first value
        // and the seventh (i = 6) the second.
        switch (i % 5)
        {
        case 0: rand = 4;
                break;
        case 1: rand = 72;
                break;
        case 2: rand = 36;
                break;
        case 3: rand = 104;
                break;
        default: rand = 75;
        }
        j ^= rand;
        input[i] = (char)j ;
        i++;
    } while (i < input.length);
    return new String(input);
  }
}
