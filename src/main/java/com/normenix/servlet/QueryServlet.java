/*
 * Handles the issue-query form and the quick search box. doGet accepts only requests whose referer
 * points into the application and hands them to doPost. doPost resolves the person and project,
 * then branches on the "action" parameter to run, remove or save a stored query, return HTML
 * option lists, or build a Filter from the request. Each filter helper reads one form field, plus
 * suffixed companions such as _op, _join, _not, _count and _unit, and adds an SQL fragment with
 * its bound values to the query's Filter. Built queries are kept in the session per project
 * through SessionUtil and the browser is sent to list.jsp, except for "preview", which writes an
 * HTML table directly; errors redirect to query.jsp with an encoded message appended.
 */
package com.normenix.servlet;

import com.normenix.bean.FieldID;
import com.normenix.bean.Filter;
import com.normenix.bean.Issue;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.QueryUtil;
import com.normenix.bean.Schema;
import com.normenix.bean.Sorter;
import com.normenix.util.ArrayUtil;
import com.normenix.util.DateFormatException;
import com.normenix.util.DateParser;
import com.normenix.util.DateTime;
import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.ListMaker;
import com.normenix.util.MessageCode;
import com.normenix.util.NumberFormater;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class QueryServlet extends BaseServlet
{
    private static final String blankOne = "";
    private static final String blankTwo = "";
    private static final String blankThree = "";
    private static final String blankFour = "";
	protected static final String blankFive = "";
	protected static final String blankSix = "";
	protected static final String blankSeven = "";
	protected static final String blankEight = "";
	protected static final String blankNine = "";
	protected static final String blankTen = "";
	protected static final String blankEleven = "";
	/**
	 * Splits the two-part SQL fragments (closed state plus date) in the date filters across lines.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	 public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        // A missing referer, or one containing neither ".jsp" nor the context path followed by
        // "/", is refused with methodNotAllowed, so such GETs never reach the query logic.
        String referer = getReferer(request);
        String basePath = getContextPath(request) + "/";
        if (referer == null || referer.indexOf(".jsp") == -1 && referer.indexOf(basePath) == -1)
        {
            methodNotAllowed(request, response);
        }
        else
        {
            doPost(request, response);
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        HttpSession session = request.getSession(false);
        String action = request.getParameter("action");
        // For preview the text prefix "0" is passed to getPerson; every other action passes null.
        String textPrefix = null;
        if (action != null && action.equalsIgnoreCase("preview"))
        {
            textPrefix = "0";
        }
        Person person = getPerson(session, request, response, textPrefix);
        if (person != null)
        {
            // isAccessAllowed is true unless the action is "run" or there is no action but a
            // search value. In the true case the person must hold "query.groups", or the request
            // ends with no response written. Both branches then leave is set to whether the action
            // is "save".
            boolean is = isAccessAllowed(action, request.getParameter("search"));
            if (is)
            {
                if (!person.isAllowed("query.groups"))
                {
                    return;
                }
                is = "save".equalsIgnoreCase(action);
            }
            else
            {
                is = "save".equalsIgnoreCase(action);
            }
            // Saving and removing change stored data, so only these two actions go through
            // isValidRequest before continuing.
            if (is || "remove".equalsIgnoreCase(action))
            {
                if (!isValidRequest(request, session))
                {
                    return;
                }
            }
            String contextPath = getContextPath(request);
            // There are three targets, each with a message appended after the trailing "?":
            // queries.jsp for save/remove success, list.jsp to show query results, and query.jsp
            // for errors.
            StringBuffer redirectUrl = new StringBuffer(contextPath).append("/queries.jsp?");
            StringBuffer allowRedirectUrl = new StringBuffer(contextPath).append("/list.jsp");
            StringBuffer errorUrl = new StringBuffer(contextPath).append("/query.jsp?");
            String projectID = request.getParameter("project");
            // A search stored as a request attribute takes precedence, and then the project also
            // comes from the attribute and replaces the "project" parameter; otherwise both come
            // from the request parameters.
            String search = (String)request.getAttribute("search");
            try
            {
                if (search != null)
                {
                    setProject(session, person, (String)request.getAttribute("project"));
                    projectID = (String)request.getAttribute("project");
                }
                else
                {
                    search = request.getParameter("search");
                    setProject(session, person, request);
                }
            }
            catch (Exception e)
            {
                // A failure to select the project aborts with the error text encoded onto
                // query.jsp.
                errorUrl.append(encode(request, getMessageError(session, e)));
                response.sendRedirect(errorUrl.toString());
                return;
            }
            // Session queries and issue lists are keyed by the person's project id as it stands
            // after setProject.
            String personProject = person.getProjectId();
            if (search == null && action == null)
            {
                postError(session, request, response, redirectUrl, "query");
                return;
            }
            if (projectID != null)
            {
                // projectID is the project named by the request; it is carried on to list.jsp.
                allowRedirectUrl.append("?project=").append(projectID);
            }
            String queryId = request.getParameter("query");
            if ("run".equalsIgnoreCase(action))
            {
                // "run" loads the stored query by id, stores it in the session, then calls
                // doAccessFilter on it, and shows the list.
                Query query = new Query(person, queryId);
                SessionUtil.setQuery(session, personProject, query);
                query.doAccessFilter();
                response.sendRedirect(allowRedirectUrl.toString());
                return;
            }
            if ("remove".equalsIgnoreCase(action))
            {
                try
                {
                    // Removal only happens when the person has a stored-query list. The query's
                    // display name is taken from that list before query.remove(), then the entry
                    // is dropped from the list and, if it was current, cleared from person and
                    // session. Success redirects to queries.jsp even when the list was null.
                    DynamicField queryItems = person.getStoredQuery();
                    if (queryItems != null)
                    {
                        Query query = new Query(person, queryId);
                        query.setQueryName(queryItems.getText(queryId));
                        query.remove();
                        person.getStoredQuery().remove(queryId);
                        removeQueryById(queryId, person, session);
                    }

                    response.sendRedirect(redirectUrl.toString());
                }
                catch (InfoException e)
                {
                    Log.warn(e.getMessage());
                    errorUrl.append(encode(request, getMessageWarn(session, e)));
                    response.sendRedirect(errorUrl.toString());
                }
                catch (Exception e)
                {
                    Log.error(e);
                    errorUrl.append(encode(request, getMessageError(session, e)));
                    response.sendRedirect(errorUrl.toString());
                }
                return;
            }
            if ("save".equalsIgnoreCase(action))
            {
                // A null or whitespace-only name skips the inner block and reaches the redirect
                // below with the "query.name.missing" message.
                String name = HtmlParser.sanitize(request.getParameter("name"));
                String message;
                if (name == null)
                {
                    message = MessageCode.get("query.name.missing", SessionUtil.getLanguage(session));
                }
                else if (name.trim().length() == 0)
                {
                    message = MessageCode.get("query.name.missing", SessionUtil.getLanguage(session));
                }
                else
                {
                    try
                    {
                        // Save stores the query currently held in the session, not one built from
                        // this request; with none there, the form is reopened with new=true.
                        Query query = SessionUtil.getQuery(session, personProject);
                        if (query == null)
                        {
                            errorUrl.append("new=true&");
                            response.sendRedirect(errorUrl.toString());
                            return;
                        }
                        setQueryType(query, request);
                        // The sort columns and directions last chosen on the issue list are copied
                        // into the query; without a second sort column the second direction is set
                        // to null.
                        IssueList issueList = SessionUtil.getIssueList(session, personProject);
                        if (issueList != null)
                        {
                            query.setSortColumn(issueList.getSortColumn());
                            query.setSortColumn2(issueList.getSortColumn2());
                            query.setSortOrder(issueList.isDesc());
                            if (query.getSortColumn2() == null)
                            {
                                query.setSortOrder2(null);
                            }
                            else
                            {
                                query.setSortOrder2(issueList.isDesc2());
                            }
                        }

                        DynamicField queryItems = person.getStoredQuery();
                        // A name clash with another stored query is refused only when the query
                        // being saved has a different name; saving under its own name counts as an
                        // update. Example: stored "Open" under key "7" and current query named
                        // "open" gives an update, while a current query named "Mine" gives
                        // "query.exists".
                        String existingQueryId = getExistedQueryId(name, queryItems);
                        if (existingQueryId != null && !name.equalsIgnoreCase(query.getQueryName()))
                        {
                            errorUrl.append(encode(request, StringUtil.replace(MessageCode.get("query.exists", SessionUtil.getLanguage(session)), name)));
                            response.sendRedirect(errorUrl.toString());
                            return;
                        }
                        if (existingQueryId == null)
                        {
                            // With no stored query of this name the id is set to 0 before save();
                            // the id read back after save() becomes the new key added to the
                            // stored list below.
                            query.setId(0);
                        }
                        query.setQueryName(name);
                        query.save();
                        // A default query becomes the person's current query; a non-default one is
                        // cleared from person and session if it was the current one.
                        if (!query.isDefault())
                        {
                            removeQueryIfCurrent(query.getId(), person, session);
                        }
                        else
                        {
                            person.setQuery(query);
                        }
                        if (existingQueryId != null)
                        {
                            message = StringUtil.replace(MessageCode.get("query.updated", SessionUtil.getLanguage(session)), name);
                        }
                        else
                        {
                            queryItems.add(Integer.toString(query.getId()), name);
                            message = StringUtil.replace(MessageCode.get("query.saved", SessionUtil.getLanguage(session)), name);
                        }
                        redirectUrl.append(encode(request, message));
                        response.sendRedirect(redirectUrl.toString());
                    }
                    catch (InfoException e)
                    {
                        Log.warn(e.getMessage());
                        errorUrl.append(encode(request, getMessageWarn(session, e)));
                        response.sendRedirect(errorUrl.toString());
                    }
                    catch (Exception e)
                    {
                        Log.error(e);
                        errorUrl.append(encode(request, getMessageError(session, e)));
                        response.sendRedirect(errorUrl.toString());
                    }
                    return;
                }
                errorUrl.append(encode(request, message));
                response.sendRedirect(errorUrl.toString());
                return;
            }
            if ("options".equalsIgnoreCase(action))
            {
                // parent and parent2, each with ';'-separated values, are passed to the project's
                // field lookup together with the field id; empty value strings become null before
                // splitting.
                String parent = request.getParameter("parent");
                String parentValues = request.getParameter("parent_values");
                if (parentValues != null && parentValues.length() == 0)
                {
                    parentValues = null;
                }
                String parent2 = request.getParameter("parent2");
                String parent2Values = request.getParameter("parent2_values");
                if (parent2Values != null && parent2Values.length() == 0)
                {
                    parent2Values = null;
                }
                String fieldId = request.getParameter("field");
                Object selected = null;
                Field field = null;
                try
                {
                    field = person.getProject().getField(fieldId, parent, StringUtil.makeArray(parentValues, ';'),
                            parent2, StringUtil.makeArray(parent2Values, ';'));
                }
                catch (Exception e)
                {
                    // A lookup failure is logged with the project, parents and field, and the
                    // select below is still written with field left null.
                    StringBuffer messageBuf = new StringBuffer("Cannot list the options in the project ").append(personProject);
                    if (parent != null && parent.length() != 0)
                    {
                        messageBuf.append(", parent ").append(parent).append(':').append(parentValues);
                    }
                    if (parent2 != null && parent2.length() != 0)
                    {
                        messageBuf.append(", parent2 ").append(parent2).append(':').append(parent2Values);
                    }
                    messageBuf.append(", field ").append(fieldId);
                    Log.error(messageBuf.toString(), e);
                }
                setTextResponseContentType(request, response);
                PrintWriter writer = response.getWriter();
		    	// The response is an HTML fragment: a multi-select named after the sanitized field
		    	// id, filled by ListMaker with nothing preselected.
		    	writer.print("<select name=\"");
                writer.print(HtmlParser.sanitizeOut(fieldId));
                writer.println("\" multiple=\"multiple\">");
                writer.println(ListMaker.makeOptionList(field, selected));
                writer.println("</select>");
                return;
            }
            if ("states".equalsIgnoreCase(action))
            {
                Project project = person.getProject();
                // Starts from the current project's state values and merges in those of each id
                // from the ';'-separated "projects" parameter, skipping null ids and the current
                // project; addUniques is used for each merge.
                String[] sV = project.getField(Schema.STATE).getValue();
                String[] pGIDs = StringUtil.makeArray(request.getParameter("projects"), ';');
                if (pGIDs != null)
                {
                    for (int i = 0; i < pGIDs.length; i++)
                    {
                        String id = pGIDs[i];
                        if (id != null && !id.equals(project.getId()))
                        {
                            sV = ArrayUtil.addUniques(sV, Project.getInstance(id, false).getField(Schema.STATE).getValue());
                        }
                    }
                }
                setTextResponseContentType(request, response);
                PrintWriter out = response.getWriter();
                out.print("<select name=\"state\" multiple=\"multiple\">");
                out.println(ListMaker.makeOptionList(sV, null));
                out.println("</select>");
                return;
            }

            // From here on the request builds a new query, which requires the person to have an
            // access code.
            if (person.getAccessCode() == null)
            {
                errorUrl.append(encode(request, MessageCode.get("query.access.denied", SessionUtil.getLanguage(session))));
                response.sendRedirect(errorUrl.toString());
                return;
            }

            Query query = new Query(person, queryId);
            // results are written straight to the response instead of redirecting
            boolean writeResults = "preview".equals(action);
            // Name and the default/public flags are read from the form only when an existing query
            // id is given.
            if (queryId != null)
            {
                query.setQueryName(request.getParameter("name"));
                setQueryType(query, request);
            }

            Filter filter = query.getFilter();
            // Clearing makes each submission start from an empty set of conditions.
            filter.clear();
            Project queryProject = person.getProject();
            String closedState = queryProject.getClosedState();
            // The originator filter from the form applies only when doAccessFilter returns false
            // and this is a form search, not a quick search.
            if (!query.doAccessFilter() && search == null)
            {
                doFilter("i.", "originator", filter, request);
            }
            if (queryProject.getEnableOriginalAuthorGroup())
            {
            	// The selected originator groups are passed as the bound values of this fragment
            	// whenever the project enables original-author groups, for quick searches too.
            	filter.put("and p.group_id in ()", request.getParameterValues("originator_group"));
            }
            // A null search means the full query form was submitted; the quick-search handling
            // follows after this block.
            if (search == null)
            {
                doFilter("t.", "responsible", filter, request);
                applyEntryIdFilter(filter, request);
                DateTime dT = SessionUtil.getDateTime(session);
                boolean ignoreClosed;
                try
                {
                    // The project's closed state is passed for the three built-in date fields,
                    // switching their placeholders to a timestamp cast; for "closed" it also
                    // restricts rows to that state. A date format error aborts with a redirect.
                    doDateFilter("arrived", filter, request, dT, closedState);
                    doDateFilter("modified", filter, request, dT, closedState);
                    // ignoreClosed records whether a closed-date condition was added; if so, the
                    // separate "ignore closed" option is not applied.
                    ignoreClosed = doDateFilter("closed", filter, request, dT, closedState);
                }
                catch (DateFormatException dfe)
                {
                    errorUrl.append(encode(request, getMessageError(session, dfe)));
                    response.sendRedirect(errorUrl.toString());
                    return;
                }
                // Each custom field is filtered by its type in the project: date, number (column
                // written as 0+i.<name>), object, multi-select, or else the generic doFilter.
                // Custom date fields get no state, so their placeholder stays a plain "?".
                for (int i = 0; i < Schema.CUSTOM_FIELDS; i++)
                {
                    String name = FieldID.getName(i);
                    if (queryProject.getField(name).isDateField())
                    {
                        try
                        {
                            doDateFilter(name, filter, request, dT, null);
                        }
                        catch (DateFormatException dfe)
                        {
                            errorUrl.append(encode(request, getMessageError(session, dfe)));
                            response.sendRedirect(errorUrl.toString());
                            return;
                        }
                    }
                    else if (queryProject.getField(name).isNumberField())
                    {
                        doNumberFilter("0+i.", name, filter, request);
                    }
                    else if (queryProject.getField(name).isObjectField())
                    {
                        doObjectFilter("i.", name, filter, request);
                    }
                    else if (queryProject.getField(name).isMultiSelectField())
                    {
                        doMultiSelectFilter("i.", name, filter, request);
                    }
                    else
                    {
                        doFilter("i.", name, filter, request);
                    }
                }
                // Trail and audit fields are read against the "t." alias, issue fields against
                // "i.".
                for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++)
                {
                    doFilter("t.", Schema.TRAIL_FIELDS[i], filter, request);
                }
                // Audit fields are numbered from 1, named audit_1 up to audit_N; text-area and all
                // other non-date, non-number types both go through doFilter.
                for (int i = 1; i <= Schema.CUSTOM_AUDIT_FIELDS; i++)
                {
                    String cFN = "audit_" + i;
                    if (queryProject.getField(cFN).isDateField())
                    {
                        try
                        {
                            doDateFilter("t.", cFN, filter, request, dT, null);
                        }
                        catch (DateFormatException dfe)
                        {
                            errorUrl.append(encode(request, getMessageError(session, dfe)));
                            response.sendRedirect(errorUrl.toString());
                            return;
                        }
                    }
                    else if (queryProject.getField(cFN).isNumberField())
                    {
                        doNumberFilter("0+t.", cFN, filter, request);
                    }
                    else if (queryProject.getField(cFN).isTextAreaField())
                    {
                        doFilter("t.", cFN, filter, request);
                    }
                    else
                    {
                        doFilter("t.", cFN, filter, request);
                    }
                }
                // Synopsis, detail and cc always use the free-text parser, with no _text switch.
                applyParamFilter("i.", "synopsis", filter, request);
                applyParamFilter("t.", "detail", filter, request);
                applyParamFilter("t.", "cc", filter, request);
                // Preview sends columns as one ';'-separated value; the form sends them as
                // repeated "columns" parameters.
                if (writeResults)
                {
                    query.setShowColumns(StringUtil.makeArray(request.getParameter("columns"), ';'));
                }
                else
                {
                    query.setShowColumns(request.getParameterValues("columns"));
                }
                if (!ignoreClosed)
                {
                    applyIgnoreClosed(query, request);
                }
                query.setSortColumn(request.getParameter("sort"));
                String sortOrder = request.getParameter("order");
                // Only the first character of "order" counts, matched against Sorter's ascending
                // and descending characters; any other character leaves the query's sort order
                // unchanged.
                if (sortOrder != null && sortOrder.length() != 0)
                {
                    if (sortOrder.charAt(0) == Sorter.getDescAsChar(false))
                    {
                        query.setSortOrder(false);
                    }
                    else if (sortOrder.charAt(0) == Sorter.getDescAsChar(true))
                    {
                        query.setSortOrder(true);
                    }
                }
                // A blank second sort column clears it, and then the second order is set to null
                // whatever "order2" holds.
                String sortColumn2 = request.getParameter("sort2");
                if (sortColumn2 != null && sortColumn2.trim().length() != 0)
                {
                    query.setSortColumn2(sortColumn2);
                }
                else
                {
                    query.setSortColumn2(null);
                }
                String sortOrder2 = request.getParameter("order2");
                if (query.getSortColumn2() != null && sortOrder2 != null && sortOrder2.trim().length() != 0)
                {
                    if (sortOrder2.charAt(0) == Sorter.getDescAsChar(false))
                    {
                        query.setSortOrder2(false);
                    }
                    else if (sortOrder2.charAt(0) == Sorter.getDescAsChar(true))
                    {
                        query.setSortOrder2(true);
                    }
                }
                else
                {
                    query.setSortOrder2(null);
                }
                // A missing or non-numeric "rows" gives 0, which writeQueryResults treats as 10
                // rows.
                String showNumbersValue = request.getParameter("rows");
                int showNumbers = 0;
                if (showNumbersValue != null)
                {
                    try
                    {
                        showNumbers = Integer.parseInt(showNumbersValue.trim());
                    }
                    catch (NumberFormatException e)
                    {
                        showNumbers = 0;
                    }
                }
                query.setShowNumbers(showNumbers);
                query.setShowFullText(request.getParameter("fulltext"));
                query.setShowProjects(request.getParameterValues("projects"));

                String stateOne = request.getParameter("state1");
                String stateTwo = request.getParameter("state2");
                // an empty value or one starting with "--" means no state
                if (stateOne != null)
                {
                    if (stateOne.length() == 0)
                    {
                        stateOne = null;
                    }
                    else if (stateOne.length() > 1 && stateOne.charAt(0) == '-' && stateOne.charAt(1) == '-')
                    {
                        stateOne = null;
                    }
                }
                if (stateTwo != null)
                {
                    if (stateTwo.length() == 0)
                    {
                        stateTwo = null;
                    }
                    else if (stateTwo.length() > 1 && stateTwo.charAt(0) == '-' && stateTwo.charAt(1) == '-')
                    {
                        stateTwo = null;
                    }
                }
                query.setShowTimeStateOne(stateOne);
                query.setShowTimeStateTwo(stateTwo);
                // Preview writes the table into this response and does not store the query;
                // otherwise the query is kept in the session and list.jsp shows it.
                if (writeResults)
                {
                    writeQueryResults(session, person, query, request, response);
                    return;
                }
                SessionUtil.setQuery(session, personProject, query);
                response.sendRedirect(allowRedirectUrl.toString());
                return;
            }

            // Quick search: a null result from parseNumbers is handled as free text, a set of
            // numbers as issue ids.
            Set numbers = QueryUtil.parseNumbers(search);
            if (numbers != null && numbers.size() == 1)
            {
                int quickID = ((Integer) numbers.iterator().next()).intValue();
                Issue issue = null;
                // A single number up to 99999 is opened directly as an issue id. A larger one is
                // loaded first and opened only if loading succeeds; otherwise it is searched as
                // text. Example: 42 goes to editissue.jsp?project=P&issue=42, while 123456 with no
                // such issue falls through to the quick filter.
                if (quickID > 99999)
                {
                    try
                    {
                        issue = Issue.load(queryProject, quickID);
                        SessionUtil.setIssue(session, personProject, issue);
                    }
                    catch (InfoException e)
                    {
                        // Ignore
                    }
                    catch (Exception e)
                    {
                        Log.error(e);
                    }
                }
                if (issue != null || quickID <= 99999)
                {
                    StringBuffer url1 = new StringBuffer(contextPath);
                    // When the request named a project, it is added as "origin" next to the
                    // person's project.
                    if (projectID == null)
                    {
                        url1.append("/editissue.jsp").append('?').append("project").append('=').append(personProject)
                                .append('&').append("issue").append('=').append(quickID);
                    }
                    else
                    {
                        url1.append("/editissue.jsp?project=").append(personProject).append('&').append("issue")
                                .append('=').append(quickID).append('&').append("origin").append('=').append(projectID);
                    }
                    if (issue != null)
                    {
                        url1.append("&time=").append(System.currentTimeMillis());
                    }
                    response.sendRedirect(url1.toString());
                    return;
                }
                QueryUtil.doQuickFilter(queryProject, person.getRoles(), filter, search);
                query.setQuickQuery(true);
                SessionUtil.setQuery(session, personProject, query);
                response.sendRedirect(allowRedirectUrl.toString());
                return;
            }
            if (numbers == null)
            {
                QueryUtil.doQuickFilter(queryProject, person.getRoles(), filter, search);
                query.setQuickQuery(true);
                SessionUtil.setQuery(session, personProject, query);
                response.sendRedirect(allowRedirectUrl.toString());
                return;
            }
            // Several numbers become an entry-id filter; an empty set falls back to the text quick
            // filter.
            if (numbers.size() > 1)
            {
                filter.setEntryIds(numbers);
            }
            else
            {
                QueryUtil.doQuickFilter(queryProject, person.getRoles(), filter, search);
            }
            query.setQuickQuery(true);
            SessionUtil.setQuery(session, personProject, query);
            response.sendRedirect(allowRedirectUrl.toString());
        }
    }

    /**
     * Writes the first rows of the query results to the response.
     * @param session
     * @param person
     * @param query
     * @param request
     */
    private void writeQueryResults( HttpSession session, Person person, Query query, HttpServletRequest request, HttpServletResponse response )
	throws ServletException, IOException
	{
    	// Writes an HTML table fragment rather than a page, so the caller can insert it into the
    	// query form.
    	String lang = SessionUtil.getLanguage(session);

        setTextResponseContentType( request, response );
		PrintWriter out = response.getWriter();


        Issue issues[] = null;
        try{
			// Any failure while listing is swallowed and shown the same way as an empty result,
			// with the "query.empty" message.
			issues = query.list().getIssues();
		}catch(Exception e){
		}
		
		
		if ( ( issues == null ) || ( issues.length == 0 ) )
		{
			out.println( "<p>" );
			out.println( MessageCode.get( "query.empty", lang ) );
			out.println( "</p>" );
			return;
		}

		Project project = person.getProject();
		String projectId = project.getId();
		Label lbl = Label.getInstance(lang);
		DateTime dT = SessionUtil.getDateTime(session);

		// The row count is the query's showNumbers, with 0 meaning 10, capped at the number of
		// issues. Example: 25 issues and 0 rows give 10 rows and a footer "15 more issues".
		int nI = query.getShowNumbers();
		if ( nI == 0 )
		{
			nI = 10;
		}
		if ( nI > issues.length )
		{
			nI = issues.length;
		}

		String showColumns[] = query.getShowColumns();

		out.println( "<table class=\"list\">" );
		out.println( "<tr>" );
		// The id column comes first, so each row has showColumns.length + 1 cells, the same count
		// the footer uses as colspan.
		out.println( "<th>" + lbl.get( "id", projectId ) + "</th>" );
		for ( int i = 0 ; i < showColumns.length ; i++ )
		{
			String fN = showColumns[i];
			out.println( "<th>" + lbl.get( fN, projectId ) + "</th>" );
		}
		out.println( "</tr>" );

		for ( int i = 0 ; i < nI ; i++ )
		{
			int id = issues[i].getId();
			// Rows alternate by index parity: 0 is even, 1 is odd, 2 is even.
			String rowClass = " class=\"" + ( ( ( i / 2 ) * 2 ) != i ? "odd" : "even" ) + "\"";

			out.println( "<tr" + rowClass + ">" );
			// Each id links to editissue.jsp with only the issue parameter; the other cells take
			// HTML from Issue.getHtml using the session's DateTime and the person's project.
			out.println( "<td><a href=\"editissue.jsp?issue=" + id + "\">" + id + "</a></td>" );
			for ( int j = 0 ; j < showColumns.length ; j++ )
			{
				out.println( "<td>" + issues[i].getHtml(showColumns[j], dT, project, person) + "</td>" );
			}

			out.println( "</tr>" );
		}

		if ( nI < issues.length )
		{
			int n = showColumns.length + 1;
			out.println( "<tr><td colspan=\"" + n + "\">" + ( issues.length - nI ) + " more issues</td></tr>" );
		}
	}
    

    /**
     * Returns the key of the first stored query whose display text equals the name, ignoring case,
     * or null when the list or its keys are null or nothing matches. Everything from the first '('
     * on is cut first, so "Open (5)" is compared as "Open " with its trailing space; queryName
     * must not be null.
     */
    protected String getExistedQueryId(String queryName, DynamicField queryList)
    {
    	int index = queryName.indexOf('(');
		if(index != -1){
    		queryName = queryName.substring(0,index);
    	}
    
        if (queryList != null)
        {
            String keys[] = queryList.getValue();
            if (keys != null)
            {
                for (int i = 0; i < keys.length; i++)
                {
                    if (queryName.equalsIgnoreCase(queryList.getText(keys[i])))
                    {
                        return keys[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each flag is true when its parameter is present at all, whatever its value, and false when
     * it is absent.
     */
    protected void setQueryType(Query query, HttpServletRequest request)
    {
        if (request.getParameter("default")!=null)
        {
            query.setDefault(true);
        }
        else
        {
            query.setDefault(false);
        }
        if (request.getParameter("public") != null )
        {
        	query.setPublic(true);
        }
        else
        {
        	query.setPublic(false);
        }
    }

    /**
     * Converts the stored-query key to an int for removeQueryIfCurrent; a non-numeric key, or any
     * failure inside, is ignored.
     */
    private void removeQueryById(String id, Person person, HttpSession session)
    {
        if (id != null)
        {
            try
            {
                removeQueryIfCurrent(Integer.parseInt(id), person, session);
            }
            catch (Exception e)
            {
                // Ignore
            }
        }
    }

    /**
     * Id 0 never matches. When the id is the person's current query, that is cleared, and the
     * session query for the project is removed too if it has the same id.
     */
    private void removeQueryIfCurrent(int id, Person person, HttpSession session)
    {
        if (id != 0 && id == person.getQuery().getId())
        {
            person.setQuery(null);
            Query current = SessionUtil.getQuery(session, person.getProjectId());
            if (current != null && id == current.getId())
            {
                SessionUtil.removeQuery(session, person.getProjectId());
            }
        }
    }

    /**
     * The mere presence of "ignore_closed" turns the option on.
     */
    private void applyIgnoreClosed(Query query, HttpServletRequest request)
    {
        if (request.getParameter("ignore_closed" )!=null)
        {
            query.setIgnoreClosed();
        }
    }

    /**
     * A "<name>_text" parameter switches the field to free-text parsing; otherwise its selected
     * values are handed to QueryUtil.doFilter together with the "_join" and "_not" parameter
     * values.
     */
    protected void doFilter(String fPN, String fN, Filter filter, HttpServletRequest request)
    {
        if (request.getParameter(fN + "_text") != null)
        {
            applyParamFilter(fPN, fN, filter, request);
        }
        else
        {
            String dFVs[] = request.getParameterValues(fN);
            delegateFilter(request.getParameter(fN + "_join"), request.getParameter(fN + "_not"), fPN, fN, filter, dFVs);
        }
    }

    private void delegateFilter(String operator, String value, String fPN, String fN, Filter filter, String dFVs[])
    {
        QueryUtil.doFilter(operator, value, fPN, fN, filter, dFVs);
    }

    /**
     * For each selected value the column gets one "=" and three "like" placeholders, the terms
     * joined by " or " and the fragment ended with ')'. Example: two values give 8 placeholders,
     * with the selected-values array passed as the bound values. Nothing is added when no value is
     * selected.
     */
    protected void doMultiSelectFilter(String fPN, String fN, Filter filter, HttpServletRequest request)
    {
        String dFVs[] = request.getParameterValues(fN);
        int countValues = countValues(dFVs);
        if (countValues > 0)
        {
            StringBuffer SSB = new StringBuffer("and ");
            for (int i = 0; i < countValues; i++)
            {
                SSB.append(fPN).append(fN).append("=? or ").append(fPN).append(fN).append(" like ? or ").append(fPN).append(fN).append(" like ? or ").append(fPN).append(fN).append(" like ?");
                if (i == countValues - 1)
                {
                    SSB.append(')');
                }
                else
                {
                    SSB.append(" or ");
                }
            }
            filter.put(SSB.toString(), dFVs);
        }
    }

    /**
     * Object fields filter on one trimmed value, also passed as the display value; blank input
     * adds nothing.
     */
    protected void doObjectFilter(String fPN, String fN, Filter filter, HttpServletRequest request)
    {
        String value = request.getParameter(fN);
        if (value != null)
        {
            value = value.trim();
            if (value.length() > 0)
            {
                filter.put(fPN + fN, new String[] { value }, value);
            }
        }
    }

    /**
     * The parsed list holds the bound values followed by the SQL fragment as its last element, the
     * layout applyEntryIdFilter relies on. Every entry except that last one is converted by
     * NumberFormater.ui2db; a null list adds nothing.
     */
    protected void doNumberFilter(String fPN, String fN, Filter filter, HttpServletRequest request)
    {
        String value = request.getParameter(fN);
        java.util.ArrayList dFVs = parseFilterValues(false, fPN + fN, value);
        if (dFVs != null)
        {
            for (int j = 0; j < dFVs.size() - 1; j++)
            {
                dFVs.set(j, NumberFormater.ui2db((String)dFVs.get(j)));
            }
            addFilter(dFVs, value, filter, "and ");
        }
    }

    protected boolean doDateFilter(String fN, Filter filter, HttpServletRequest request, DateTime dT, String sState)
    throws DateFormatException
    {
        // Defaults the column prefix to "i." for the issue's own date fields.
        return doDateFilter("i.", fN, filter, request, dT, sState);
    }

    protected boolean doDateFilter(String fPN, String fN, Filter filter, HttpServletRequest request, DateTime dT, String sState)
    throws DateFormatException
    {
        // A blank value switches to the relative filter built from "_count" and "_unit". Otherwise
        // a range or a single comparison is built from the value and "_op"; true is returned when
        // a condition was added.
        String value = request.getParameter(fN);
		if (value == null || value.trim().length() == 0) {
			return applyRelativeDateFilter(fPN, fN, filter, request, sState);
		}
        String dFVs[] = null;
        StringBuffer fB;
        // The placeholder becomes a timestamp cast only when a state is given, which the form
        // handler does for arrived, modified and closed.
        String sVStateM = "?";
        if (sState != null)
        {
            sVStateM = "CAST(? AS TIMESTAMP)";
        }
        String operator = request.getParameter(fN + "_op");
        // A comma implies a range even without "between", and "between" without a comma is refused
        // with "date.range.invalid". Example: "x,y" is split at the first comma into two SQL
        // dates, bound to an inclusive >= and <= pair.
        if ("between".equals(operator) || (value.indexOf(',') != -1))
        {
            int commaIndex = value.indexOf(',');
            if (commaIndex == -1 || commaIndex > value.length() + 6)
            {
                String message = MessageCode.get("date.range.invalid", SessionUtil.getLanguage(request.getSession(false)));
                throw new DateFormatException(message);
            }
            String minus1 = value.substring(0, commaIndex);
            String minus2 = value.substring(commaIndex + 1);
            dFVs = new String[] {
                DateParser.toSqlDate(minus1, dT),
                DateParser.toSqlDate(minus2, dT) 
            };
            fB = new StringBuffer("and (");
            // Built-in names map to their columns: arrived to i.arrived, modified and closed to
            // the trail date t.date. Closed also requires t.state to equal the given state, which
            // is written into the SQL text rather than bound.
            if (fN.equalsIgnoreCase("arrived"))
            {
                fB.append("i.arrived>=").append(sVStateM).append(" and i.arrived<=").append(sVStateM).append(')');
            }
            else if (fN.equalsIgnoreCase("modified"))
            {
                fB.append("t.date>=").append(sVStateM).append(" and t.date<=").append(sVStateM).append(')');
            }
            else if (fN.equalsIgnoreCase("closed"))
            {
                fB.append("t.state='").append(sState).append('\'').append(LINE_SEPARATOR).append("and t.date>=").append(sVStateM).append(" and t.date<=").append(sVStateM).append(')');
            }
            else
            {
                fB.append(fPN).append(fN).append('>').append('=').append(sVStateM).append(" and ").append(fPN).append(fN).append('<').append('=').append(sVStateM).append(')');
            }
        }
        else
        {
            // Without an operator, or with one that QueryUtil.parseOp maps to "&", the value is
            // dropped with a warning and false is returned; insert(40, ...) places the field name
            // right after "field ".
            if (operator == null || QueryUtil.parseOp(operator).equals("&"))
            {
                Log.warn(new StringBuffer("A date filter has no operator, so field  is ignored, value: ").insert(40, fN).append(value).toString());
                return false;
            }
            dFVs = new String[]
            { DateParser.toSqlDate(value, dT) };
            fB = new StringBuffer("and ");
            if (fN.equalsIgnoreCase("arrived"))
            {
                fB.append("i.arrived");
            }
            else if (fN.equalsIgnoreCase("modified"))
            {
                fB.append("t.date");
            }
            else if (fN.equalsIgnoreCase("closed"))
            {
                fB.append("t.state='").append(sState).append('\'').append(LINE_SEPARATOR).append("and t.date");
            }
            else
            {
                fB.append(fPN).append(fN);
            }
            fB.append(QueryUtil.parseOp(operator));
            fB.append(sVStateM);
        }
        // The raw form value is passed along with the fragment and the bound dates.
        filter.put(fB.toString(), dFVs, value);
        return true;
    }

    private boolean applyRelativeDateFilter(String fPN, String fN, Filter filter, HttpServletRequest request, String sState) {
    	// "_count" must be a non-zero integer; a blank or unparsable count leaves 0, which adds no
    	// filter and returns false.
    	String dV = request.getParameter(fN + "_count");
    	long dC = 0;
    	if (dV != null && dV.trim().length() != 0) {
    		try {
    			dC = Integer.parseInt(dV.trim());
    		} catch (NumberFormatException ignore) {
    			// Ignore
    		}
    	}
    	if (dC == 0) { return false; }
		String dN = "?";
        if (sState != null)
        {
            dN = "CAST(? AS TIMESTAMP)";
        }
    	String operator = request.getParameter(fN + "_op");
    	String unit = request.getParameter(fN + "_unit");
    	// Scales the count to milliseconds by "_unit"; any other unit keeps the raw count. "_hour"
    	// defaults to "0" and is joined as "millis:hour". Example: 3 days with hour 8 give
    	// "259200000:8".
    	if (unit.equals("days")) {
    		dC *= 86400000L;
    	} else if (unit.equals("weeks")) {
    		dC *= 604800000L;
    	} else if (unit.equals("hours")) {
    		dC *= 3600000L;
    	} else if (unit.equals("minutes" )) {
    		dC *= 60000L;
    	}
    	String fV = request.getParameter(fN + "_hour");
    	if (fV == null) {
    		fV = "0";
    	}
		StringBuffer fB = new StringBuffer("and ");
        if (fN.equalsIgnoreCase("arrived"))
        {
            fB.append("i.arrived");
        }
        else if (fN.equalsIgnoreCase("modified"))
        {
            fB.append("t.date");
        }
        else if (fN.equalsIgnoreCase("closed"))
        {
            fB.append("t.state='").append(sState).append('\'').append(LINE_SEPARATOR).append("and t.date");
        }
        else
        {
            fB.append(fPN).append(fN);
        }
		// "between" repeats the column fragment, giving two conditions each starting with "and ":
		// column < ? and column > ?, bound to "-millis:hour" and "0". The positive "millis:hour"
		// string is passed as the display value.
		if ("between".equals(operator)) {
			String sql1 = fB.toString();
			fB.append('<').append(dN).append(LINE_SEPARATOR).append(sql1).append('>').append(dN);
			String minus1String = new StringBuffer().append(-dC).append(':').append(fV).toString();
    		String minus2String = new StringBuffer().append(dC).append(':').append(fV).toString();
    		filter.put(fB.toString(), new String[] { minus1String, "0" }, minus2String);
		} else if (operator == null || QueryUtil.parseOp(operator).equals("&")) {
			Log.warn("A relative date filter without operator is ignored");
			return false;
		} else {
			// A single comparison uses the operator from parseOp and binds one "millis:hour"
			// value.
			fB.append(QueryUtil.parseOp(operator)).append(dN);
			String dFVString = new StringBuffer().append(dC).append(':').append(fV).toString();
			filter.put(fB.toString(), new String[] { dFVString }, dFVString);
		}
    	return true;
    }

    private int countValues(String[] dFVs)
    {
        return QueryUtil.size(dFVs);
    }

    private void applyParamFilter(String fPN, String fN, Filter filter, HttpServletRequest request)
    {
        // Free-text filter on the value of one parameter, with the column prefix joined to the
        // field name.
        applyListFilter(fPN, fN, filter, request.getParameter(fN));
    }

    private void applyListFilter(String fPN, String fN, Filter filter, String value)
    {
        java.util.ArrayList dFVs = parseFilterValues(true, fPN + fN, value);
        addFilter(dFVs, value, filter, "and ");
    }

    private String addFilter(java.util.ArrayList dFVs, String value, Filter filter, String str)
    {
        // Returns QueryUtil.addFilter's result; the callers here ignore it.
        return QueryUtil.addFilter(dFVs, value, filter, str);
    }

    private void applyEntryIdFilter(Filter filter, HttpServletRequest request)
    {
        // The "id" box matches the issue id or its parent id, both parsed from the same text into
        // "and ((<id terms>) or (<parent terms>))". Values of one character or less are ignored.
        String value = request.getParameter("id");
        if ((value != null) && (value.length() > 1))
        {
            java.util.ArrayList dFVs = parseFilterValues(true, "i.id", value);
            // The parser's last element is the SQL fragment; removing it leaves only the bound
            // values.
            String sql = new StringBuffer("and ((").append(dFVs.remove(dFVs.size()-1)).append(')').toString();
            String ps[] = (String[]) dFVs.toArray(new String[0]);
            
            java.util.ArrayList dFVs2 = parseFilterValues(true, "i.parent", value);
            String sql2 = new StringBuffer(" or (").append(dFVs2.remove(dFVs2.size()-1)).append(')').toString();
            String ps2[] = (String[]) dFVs2.toArray(new String[0]);
            putCombinedFilter(sql, ps, sql2, ps2, filter);
        }
    }

    private void putCombinedFilter(String sql, String dFVs[], String fN, String value[], Filter filter)
    {
        // Nothing is added when either value array is null.
        if ((dFVs == null) || (value == null))
        {
            return;
        }
        // like on the id and parent columns is rewritten to cast them to CHAR(10) first. Id values
        // come first in the combined array, then parent values, matching the placeholder order.
        sql = StringUtil.replace(sql, "i.id like", "CAST(i.id AS CHAR(10)) like");
        fN = StringUtil.replace(fN, "i.parent like", "CAST(i.parent AS CHAR(10)) like");
        String filterSQL = sql + fN + ")";
        String ps[] = new String[dFVs.length + value.length];
        System.arraycopy(dFVs, 0, ps, 0, dFVs.length);
        System.arraycopy(value, 0, ps, dFVs.length, value.length);
        filter.put(filterSQL, ps);
    }

    private java.util.ArrayList parseFilterValues(boolean str, String fPN, String value)
    {
        // Delegates to QueryUtil.parse; str selects text parsing, and fPN is the full column name,
        // such as "i.id".
        return QueryUtil.parse(str, fPN, value);
    }

    private boolean isAccessAllowed(String param1, String str)
    {
        // Returns false for action "run", and false when there is no action but a search (str ==
        // null is false there); true otherwise.
        if ("run".equals(param1))
        {
            return false;
        }
        if (param1 == null && str != null)
        {
            return str == null;
        }
        return true;
    }

	// Decodes an XOR-encoded string constant.
	private static String decodeText(String ciphertext) {
		char[] ca = ciphertext.toCharArray();
		int i = 0;
		do
		{
			// Each character is XORed with one of five key values, chosen by its index modulo 5.
			ca[i]^=(char)((int)(i%5==0?0x46:(i%5==1?0x78:(i%5==2?0x56:(i%5==3?0x08:0x09)))));
			i++;
		}
		while (i < ca.length);
		return new String(ca);
	}
}
