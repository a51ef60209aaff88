/*
 * Serves report requests for the logged-in person's current project. It removes or saves stored
 * report queries, draws distribution and trend charts as images, or hands summary results to a JSP
 * page. doPost checks the session person and the "report.groups" permission, sets the project,
 * then branches on the action parameter; remove and save must first pass isValidRequest. Other
 * requests get a Query, either loaded from a stored id ("run") or built from request parameters
 * through populateFilter, and the matching report is loaded with that query's filter. When the
 * "last" parameter is present, identical chart requests get status 304, based on counts kept in
 * the session by updateLastReport.
 */
package com.normenix.servlet;

import com.normenix.bean.DistributionReport;
import com.normenix.bean.FieldID;
import com.normenix.bean.Filter;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.Report;
import com.normenix.bean.ReportChart;
import com.normenix.bean.Schema;
import com.normenix.bean.SummaryReport;
import com.normenix.util.DateFormatException;
import com.normenix.util.DateTime;
import com.normenix.util.DynamicField;
import com.normenix.util.Env;
import com.normenix.util.Field;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Handles GET and POST the same way; all state lives in the request and session, so one servlet
 * instance serves every user.
 */
public class ReportServlet extends QueryServlet{

static final private String EMPTY = "";
static final private String BLANK = "";

    public void doGet (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
        doPost (request, response);
    }
    
    /**
     * Each early return leaves the response as set so far: nothing for a missing person or
     * permission, a redirect to report.jsp with a message for errors, or status 304 when there is
     * nothing new to draw.
     */
    public void doPost (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
        HttpSession s = request.getSession (false);
        Person sp = getPerson (s, request, response);
        if (sp == null)
            return;
        if (sp.isAllowed("report.groups") == false)
            return;
        String contextPath = getContextPath (request);
        StringBuffer messageURL = new StringBuffer(contextPath).append("/report.jsp?");
        // The project must be set before sp.getProject() is read further down; if setting it
        // fails, the user is sent to report.jsp with the error text.
        try{
            setProject (s, sp, request);
        }catch(Exception e){
            response.sendRedirect (messageURL.append(encode (request, getMessageError (s, e))).toString());
            return;
        }
        String action = request.getParameter ("action");
        String fieldId = request.getParameter ("field");
        // With neither an action nor a field there is no report to build, so the request is only
        // logged and answered with 304.
        if (action == null && fieldId == null){
            if (Log.doDebug() == true)
                Log.debug (new StringBuffer ("Report asked without action or field by ").append(getUserAgent (request)).toString());
            response.setStatus (304);
            return;
        }
        boolean isSave = false;
        if (action != null)
        isSave = action.equalsIgnoreCase ("save");
        boolean isRemove = "remove".equalsIgnoreCase (action);
        // Only the two actions that change stored data are checked with isValidRequest; "run" and
        // plain chart requests skip the check.
        if (isRemove == true || isSave == true){
            if (isValidRequest (request, s) == false)
                return;
        }
        StringBuffer userURL = new StringBuffer (contextPath).append("/queries.jsp?");
        String languageCode = SessionUtil.getLanguage (s);
        Project project = sp.getProject();
        String projectId = project.getId();
        // Removal deletes the stored query through Query.remove, then drops its entry from the
        // person's stored report list so the list matches. The name is looked up first so the
        // Query knows which report it removes. Afterwards the user returns to queries.jsp.
        // InfoException is logged as a warning and shown as a warning message; any other failure
        // is logged as an error.
        if (action != null && action.equalsIgnoreCase("remove") == true){
            String queryId = request.getParameter ("query");
            try{
                DynamicField savedReport = sp.getStoredReport();
                if (savedReport != null){
                    Query q = new Query (sp, queryId);
                    String queryName = savedReport.getText (queryId);
                    q.setQueryName (queryName);
                    q.remove();
                    sp.getStoredReport().remove (queryId);
                }
                response.sendRedirect (userURL.toString());
            }catch(InfoException e){
                String message = e.getMessage();
                Log.warn (message);
                messageURL.append(encode(request, getMessageWarn(languageCode, e)));
                response.sendRedirect (messageURL.toString());
            }catch(Exception e){
                Log.error (e);
                messageURL.append(encode(request, getMessageError(languageCode, e)));
                response.sendRedirect (messageURL.toString());
            }
            return;
        }
        boolean executeQuery = false;
        if (action != null)
         executeQuery = action .equalsIgnoreCase("run");
        Query query = null;
        // "run" reuses a stored query and its saved filter. Every other action builds a fresh
        // query whose filter, projects, type and columns come from this request.
        if (executeQuery == true){
            String queryId = request.getParameter ("query");
            query = new Query (sp, queryId);
            query.loadFilter();
        }else{
            query = new Query (sp);
            try{
                populateFilter (query.getFilter(), project, s, request);
            }catch(DateFormatException e){
                messageURL.append(encode(request, getMessageError(languageCode, e)));
                response.sendRedirect (messageURL.toString());
                return;
            }
            String[] showProjectList = request.getParameterValues("projects");
            query.setShowProjects (showProjectList);
            String queryType = request.getParameter ("type");
            query.setQueryType (queryType);
            boolean summaryReport = query.isSummaryReport();
            // A summary report crosses two fields, so its columns are the x field and "field2"; a
            // trend report adds a period column; a distribution report has only the x field.
            if (summaryReport == true){
                query.setShowColumns (new String[] {fieldId, request.getParameter ("field2")});
            }else{
            if (query.isTrendReport()){
                String timePeriod = request.getParameter ("period");
                String timeUnit = request.getParameter("unit");
                // A missing unit defaults to "days". The period is trimmed and test-parsed only to
                // reject it: a null or non-numeric period becomes EMPTY. For example, period " 3 "
                // and unit "weeks" give the column "3 weeks".
                String UNIT = timeUnit;
                if (UNIT == null)
                    UNIT = "days";
                String PERIOD = timePeriod;
                try{
                    if(PERIOD != null)
                        PERIOD = timePeriod.trim();
                    // represent a valid integer
                 int i = Integer.parseInt(PERIOD);
                }catch(NumberFormatException ne){
                    PERIOD = EMPTY;
                }
                query.setShowColumns (new String[] {fieldId, new StringBuffer(PERIOD).append(' ').append(UNIT).toString()});
            }else
                query.setShowColumns (new String[] {fieldId});
            }
        }
        // Saving needs a non-blank name; a null or blank name ends in the "query.name.missing"
        // message.
        if (isSave == true){
            String reportId = request.getParameter ("query");
            String reportName = request.getParameter ("name");
            String message;
            if (reportName != null){
            if (reportName.trim().length() != 0){
                setQueryType (query, request);
                try{
                    // Names are matched case-insensitively against the stored reports, so "Open
                    // bugs" and "open bugs" count as the same report.
                    DynamicField savedReport = sp.getStoredReport ();
                    String queryId = null;
                    if (savedReport != null){
                        String queryIds[] = savedReport.getValue();
                        if (queryIds != null){
                            for (int i = 0; i < queryIds.length; ++i)
                                if (reportName.equalsIgnoreCase(savedReport.getText(queryIds[i]))){
                                    queryId = queryIds[i];
                                    break;
                                }
                        }
                    }
                    // A matching name with a different id than the request's "query" parameter is
                    // refused with "query.exists". A match with the same id makes this save an
                    // update of that id; a non-numeric id leaves the query's id unchanged.
                    if (queryId != null){
                        // an existing name may only be saved again by the report that owns it
                        if (queryId.equals(reportId) == false){
                            messageURL.append(encode(request, StringUtil.replace(MessageCode.get("query.exists", languageCode), reportName)));
                            response.sendRedirect (messageURL.toString());
                            return;
                        }
                        try{
                            query.setId (Integer.parseInt(reportId));
                        }catch(NumberFormatException ne){
                        }
                    }
                    query.setQueryName (reportName);
                    query.save();
                    
                    // New reports are added to the stored list only after save(), because the id
                    // used as the list key comes from query.getId() after saving.
                    String queryMessage;
                 if (queryId != null)
                        queryMessage = StringUtil.replace(MessageCode.get("query.updated",languageCode), reportName);
                else{
                        savedReport.add (Integer.toString(query.getId()), reportName);
                        queryMessage = StringUtil.replace(MessageCode.get("query.saved",languageCode), reportName);
                }
                    response.sendRedirect (userURL.append(encode(request, queryMessage)).toString());
                }catch(InfoException e){
                    String warning = e.getMessage();
                    Log.warn (warning);
                    messageURL.append(encode(request, getMessageWarn(languageCode, e)));
                    response.sendRedirect (messageURL.toString());
                }catch(Exception e){
                    Log.error (e);
                    messageURL.append(encode(request, getMessageError(languageCode, e)));
                    response.sendRedirect (messageURL.toString());
                }
                return;
            }else
                message = MessageCode.get ("query.name.missing", languageCode);
            }else
                message = MessageCode.get ("query.name.missing", languageCode);
            messageURL.append(encode(request, message));
            response.sendRedirect (messageURL.toString());
            return;
        }
        // Everything below draws a chart or loads a summary. reportXLabel is the localized name of
        // the x field, used in the chart caption.
        String reportXName = query.getReportXName();
        Label label = Label.getInstance (languageCode);
        String reportXLabel = label.get(reportXName, projectId);
        Filter filter = query.getFilter();
        ReportChart chart = null;
        int width = 0;
        int height = 0;
        boolean summaryReport = query.isSummaryReport();
        if (!summaryReport){
            if (query.isTrendReport() == false){
            // Distribution: one report over the selected projects. Each value of the x field gets
            // one count, in the order of field.getValue().
            Report report = new DistributionReport (sp, reportXName);
            report.setProjectList (query.getShowProjects());
            report.setFilter (filter);
            try{
                report.load();
            }catch(Exception e){
                Log.error (e);
                messageURL.append(encode(request, getMessageError(s, e)));
                response.sendRedirect (messageURL.toString());
                return;
            }
            // An empty result is reported as "report.empty" and no image is drawn.
            boolean isEmpty = report.isEmpty();
            if (isEmpty){
                messageURL.append(encode(request, MessageCode.get("report.empty",languageCode)));
                response.sendRedirect (messageURL.toString());
                return;
            }
            width = getIntParameter (request, "width");
            height = getIntParameter (request, "height");
            // With "last" present, the session key is "projectId:queryType:reportXName". The
            // compared map holds the chart size as "width/height" (only when either is positive)
            // and each field value's count, so a change in size or in any count redraws the chart.
            String LAST_REPORT = null;
            Map<String, String> values = null;
            String isLastReport = request.getParameter ("last");
            if (isLastReport != null){
                LAST_REPORT = new StringBuffer (projectId).append(':').append(query.getQueryType()).append(':').append(reportXName).toString();
                values = new HashMap<String, String>();
                if (width > 0 || height > 0)
                    values.put ("size", new StringBuffer().append(width).append('/').append(height).toString());
            }
            Field field = report.getXField();
            String fieldValues[] = field.getValue();
            int data[] = new int [fieldValues.length];
            for (int i = 0; i < fieldValues.length; ++i){
                    int count = report.getCount (fieldValues[i]);
                    data[i] = count;
                    if (values != null)
                        values.put (fieldValues[i], Integer.toString (count));
            }
            // If the counts and size match what the session already holds for this key, the reply
            // is 304 so the client keeps its current image.
            if (values != null){
            boolean updated = updateLastReport(s, LAST_REPORT, values);
            if (updated == false){
                response.setStatus (304);
                return;
            }
            }
            chart = new ReportChart();
            chart.setCaption(new StringBuffer(label.get("report.distribution")).append(' ').append(reportXLabel).append(" in ").append(report.getProjectNames()).toString());
            chart.setData (data, fieldValues);
            chart.setLegend (field.getText());
            }else{
                // Trend: the unit picks the Calendar field to step back by; an unknown unit falls
                // back to days. A non-numeric period counts as 1.
                String trendPeriod = query.getReportTimePeriod();
                String trendUnit = query.getReportTimeUnit();
                int periodField;
                if ("days".equalsIgnoreCase(trendUnit))
                    periodField = Calendar.DATE;
                else if ("weeks".equalsIgnoreCase(trendUnit))
                    periodField = Calendar.WEEK_OF_MONTH;
                else if ("months".equalsIgnoreCase(trendUnit))
                    periodField = Calendar.MONTH;
                else if ("years".equalsIgnoreCase(trendUnit))
                    periodField = Calendar.YEAR;
                else{
                    trendUnit = "days";
                    periodField = Calendar.DATE;
                }
                int period = 1;
                try{
                    period = Integer.parseInt (trendPeriod);
                }catch(NumberFormatException ne){}
                // Five sample points are drawn; only the middle one is labeled, with the span such
                // as "(past 10 days)", and the others keep EMPTY labels.
                String trendName[] = new String[] {EMPTY, EMPTY,  new StringBuffer("(past ").append(period).append(' ').append(trendUnit).append(")").toString(), EMPTY, EMPTY};
                DistributionReport report[] = new DistributionReport [trendName.length];
                // The span is split into four equal steps that end now. For example, 10 days gives
                // startTime - endTime = 864,000,000 ms, and dividing by 5 gives 172,800,000 ms (2
                // days). currentTime is then now minus 8 days, so the points fall at 8, 6, 4 and 2
                // days ago and now.
                Calendar calendar = Calendar.getInstance();
                long startTime = calendar.getTime().getTime();
                calendar.add (periodField, -period);
                long endTime = calendar.getTime().getTime();
                long pointTime = (startTime - endTime)/trendName.length;
                long currentTime = System.currentTimeMillis() - (trendName.length-1)*pointTime;
                for (int i = 0; i < trendName.length; ++i){
                    report[i] = new DistributionReport(sp, reportXName);
                    report[i].setProjectList (query.getShowProjects());
                    report[i].setFilter (filter);
                    try{
                        // Each report is loaded up to its own point in time. If any load fails,
                        // the whole request ends with an error redirect.
                        report[i].load (null, new Date(currentTime+i*pointTime));
                    }catch(Exception e){
                        Log.error (e);
                        messageURL.append(encode(request, getMessageError(s, e)));
                        response.sendRedirect (messageURL.toString());
                        return;
                    }
                }
                // The x field is taken from report[0], but the whole array is passed in, and the
                // chart columns and counts below follow that field's values.
                Field field = report[0].getXField (report);
                boolean empty = field.isEmpty();
                if (empty == true){
                     messageURL.append(encode(request, MessageCode.get("report.empty",languageCode)));
                    response.sendRedirect (messageURL.toString());
                    return;
                }
                width = getIntParameter (request, "width");
                height = getIntParameter (request, "height");
                String LAST_REPORT = null;
                Map<String, String> values = null;
                String isLastReport = request.getParameter ("last");
                if (isLastReport != null){
                LAST_REPORT = new StringBuffer (projectId).append(':').append(query.getQueryType()).append(':').append(reportXName).toString();
                values = new HashMap<String, String>();
                if (width > 0 || height > 0)
                    values.put ("size", new StringBuffer().append(width).append('/').append(height).toString());
                }
                String fieldValues[] = field.getValue();
                // Rows are the five time points and columns are the field values. When "last" is
                // present, each count is keyed as "value:row", so a change at any time point makes
                // the map differ.
                int data[][] = new int [trendName.length][fieldValues.length];
                for (int r = 0; r < trendName.length; ++r){
                for (int i = 0; i < fieldValues.length; ++i){
                    int count = report[r].getCount (fieldValues[i]);
                    data [r][i] = count;
                    if (values != null)
                        values.put (new StringBuffer().append(fieldValues[i]).append(':').append(r).toString(), Integer.toString(count));
                }
                }
                if (values != null){
                boolean updated = updateLastReport(s, LAST_REPORT, values);
                if (updated == false){
                response.setStatus (304);
                return;
                }
                }
                chart = new ReportChart();
                chart.setCaption(new StringBuffer(label.get("report.trend")).append(' ').append(reportXLabel).append(" in ").append(report[0].getProjectNames()).toString());
                chart.setData (data, trendName);
                chart.setLegend (field.getText());
            }
        }else{
            // Summary reports are not drawn here. The loaded result is stored in the session under
            // the project id, and reportresult.jsp renders it.
            String yName = query.getReportYName();
            SummaryReport result = new SummaryReport (sp, reportXName, yName);
            result.setProjectList (query.getShowProjects());
            result.setFilter (filter);
            try{
                result.load ();
            }catch (Exception e){
                Log.error (e);
                messageURL.append(encode(request, getMessageError(s, e)));
                response.sendRedirect (messageURL.toString());
                return;
            }
            SessionUtil.setReport (s, projectId, result);
            response.sendRedirect (new StringBuffer(contextPath).append("/reportresult.jsp").toString());
            return;
        }
        // A width or height of 0 comes from a missing or non-numeric parameter; it is passed to
        // the chart unchanged.
        chart.setTotalWidth (width);
        chart.setTotalHeight (height);
        chart.setFootnote (request.getParameter("footnote"));
        // Throwable is caught so that errors from drawing the image, including
        // UnsatisfiedLinkError from a missing native library, are logged. The user is then
        // forwarded to message.jsp with "report.chart.error".
        try{
            chart.createImage();
            response.setContentType (chart.getMIMEType());
            chart.print (response.getOutputStream());
        }catch(Throwable e){
            if (e instanceof UnsatisfiedLinkError)
                Log.error (new StringBuffer("Cannot draw the chart; library path: ").append(Env.getLibraryPath()).toString(), e);
            else
                Log.error (e);
            request.setAttribute ("message", MessageCode.get("report.chart.error", languageCode));
            request.getRequestDispatcher("/message.jsp").forward(request, response);
            return;
        }
    }
    
/**
 * Adds to the filter every criterion the request carries, in this order: the 61 item fields, then
 * the trail fields, then audit_1 through audit_60, then the "arrived" and "closed" dates and the
 * trail "responsible" field. Each field's type picks the helper: numeric fields use the "0+"
 * prefixes and other fields "i." or "t.". A DateFormatException from the item or audit fields
 * reaches doPost, which redirects with the error.
 */
private void populateFilter (Filter f, Project p, HttpSession s, HttpServletRequest r) throws DateFormatException{
DateTime dateTime = SessionUtil.getDateTime (s);
    // Indexes 0 through 60 are turned into field ids by FieldID.getName, so each of those 61 item
    // fields is looked up in the project.
    for (int i = 0; i < 61; ++i){
    String fieldId = FieldID.getName (i);
    Field field = p.getField (fieldId);
        if (field.isDateField()){
            doDateFilter (fieldId, f, r, dateTime, null);
        }else if (p.getField(fieldId).isNumberField()){
            doNumberFilter ("0+i.", fieldId, f, r);
        }else if (p.getField(fieldId).isObjectField()){
            doObjectFilter ("i.", fieldId, f, r);
        }else{
            doFilter ("i.", fieldId, f, r);
        }
    }
/* trail fields */
    for (int i = 0; i < Schema.TRAIL_FIELDS.length; ++i)
        doFilter ("t.", Schema.TRAIL_FIELDS[i], f, r);
    // Audit fields are numbered from 1 to 60, unlike the item fields, which start at index 0.
    for (int i = 1; i <= 60; ++i){
    String fieldId = new StringBuffer("audit_").append(i).toString();
    Field field = p.getField (fieldId);
    if (field.isDateField())
        doDateFilter ("t.", fieldId, f, r, dateTime, null);
    else if (p.getField(fieldId).isNumberField())
        doNumberFilter("0+t.", fieldId, f, r);
    else if (p.getField(fieldId).isTextAreaField())
        doFilter ("t.", fieldId, f, r);
    else
        doFilter ("t.", fieldId, f, r);
    }
    String CLOSED_STATE = p.getClosedState();
    // Date errors in "arrived" and "closed" are only logged, so the rest of the filter is still
    // built and the report still runs.
    try{
        doDateFilter ("arrived", f, r, dateTime, CLOSED_STATE);
        doDateFilter ("closed", f, r, dateTime, CLOSED_STATE);
    }catch(DateFormatException e){
        Log.warn (e);
    }
    doFilter ("t.", "responsible", f, r);
}
    
/**
 * Returns false only when the session already holds a map equal to values under this key.
 * Otherwise it stores values and returns true, so the first request for a key always counts as
 * updated.
 */
private boolean updateLastReport (HttpSession s, String lastReport, Map values){
boolean updated = true;
Map valueLast = SessionUtil.getLastReport(s, lastReport);
if (valueLast != null){
    if (valueLast.equals(values) == true)
        updated = false;
}
if (updated == true)
    SessionUtil.setLastReport (s, lastReport, values);
return updated;
}
    
/**
 * A missing or non-numeric parameter gives 0. For example, "640" gives 640, and "640px" or no
 * parameter gives 0.
 */
private int getIntParameter (HttpServletRequest request, String parameterName){
int parameterValue = 0;
String parameterString = request.getParameter (parameterName);
if (parameterString != null){
    try{
     parameterValue = Integer.parseInt (parameterString);
    }catch(Exception e){}
}
return parameterValue;
}
    
// decodes an obfuscated string literal
private static String decryptString (String s){
char buffer[] = s.toCharArray();
int length = buffer.length;
int i = 0;
do{
        switch(i % 5)
        {
        case 0:
            buffer[i] = (char)(buffer[i] ^ 37);
         break;
        case 1:
            buffer[i] = (char)(buffer[i] ^ 106);
         break;
        case 2:
            buffer[i] = (char)(buffer[i] ^ 101);
         break;
        case 3:
            buffer[i] = (char)(buffer[i] ^ 53);
         break;
        default:
            buffer[i] = (char)(buffer[i] ^ 5);
         break;
    }
    ++i;
}while (i < length);
return new String (buffer);
}
}
