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
	private static final String systemProperty = System.getProperty(decodeText(""));

	 public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        String referer = getReferer(request);
        String basePath = getContextPath(request) + decodeText("");
        if (referer == null || referer.indexOf(decodeText("")) == -1 && referer.indexOf(basePath) == -1)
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
        String action = request.getParameter(decodeText(""));
        String redirectType = null;
        if (action != null && action.equalsIgnoreCase(decodeText("")))
        {
            redirectType = decodeText("");
        }
        Person person = getPerson(session, request, response, redirectType);
        if (person != null)
        {
            boolean is = isAccessAllowed(action, request.getParameter(decodeText("")));
            if (is)
            {
                if (!person.isAllowed(decodeText("")))
                {
                    return;
                }
                is = decodeText("").equalsIgnoreCase(action);
            }
            else
            {
                is = decodeText("").equalsIgnoreCase(action);
            }
            if (is || decodeText("").equalsIgnoreCase(action))
            {
                if (!isValidRequest(request, session))
                {
                    return;
                }
            }
            String basePermit = getContextPath(request);
            StringBuffer redirectUrl = new StringBuffer(basePermit).append(decodeText(""));
            StringBuffer allowRedirectUrl = new StringBuffer(basePermit).append(decodeText(""));
            StringBuffer errorUrl = new StringBuffer(basePermit).append(decodeText(""));
            String projectID = request.getParameter(decodeText(""));
            String mRequest = (String)request.getAttribute(decodeText(""));
            try
            {
                if (mRequest != null)
                {
                    setProject(session, person, (String)request.getAttribute(decodeText("")));
                    projectID = (String)request.getAttribute(decodeText(""));
                }
                else
                {
                    mRequest = request.getParameter(decodeText(""));
                    setProject(session, person, request);
                }
            }
            catch (Exception e)
            {
                errorUrl.append(encode(request, getMessageError(session, e)));
                response.sendRedirect(errorUrl.toString());
                return;
            }
            String personProject = person.getProjectId();
            if (mRequest == null && action == null)
            {
                postError(session, request, response, redirectUrl, decodeText(""));
                return;
            }
            if (projectID != null)
            {
                allowRedirectUrl.append(decodeText("")).append(projectID);
            }
            String queryName = request.getParameter(decodeText(""));
            if (decodeText("").equalsIgnoreCase(action))
            {
                Query query = new Query(person, queryName);
                SessionUtil.setQuery(session, personProject, query);
                query.doAccessFilter();
                response.sendRedirect(allowRedirectUrl.toString());
                return;
            }
            if (decodeText("").equalsIgnoreCase(action))
            {
                try
                {
                    DynamicField queryItems = person.getStoredQuery();
                    if (queryItems != null)
                    {
                        Query query = new Query(person, queryName);
                        query.setQueryName(queryItems.getText(queryName));
                        query.remove();
                        person.getStoredQuery().remove(queryName);
                        removeQueryById(queryName, person, session);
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
            if (decodeText("").equalsIgnoreCase(action))
            {
                String queryName1 = HtmlParser.sanitize(request.getParameter(decodeText("")));
                if (queryName1 == null)
                {
                    redirectType = MessageCode.get(decodeText(""), SessionUtil.getLanguage(session));
                }
                else if (queryName1.trim().length() == 0)
                {
                    redirectType = MessageCode.get(decodeText(""), SessionUtil.getLanguage(session));
                }
                else
                {
                    try
                    {
                        Query query = SessionUtil.getQuery(session, personProject);
                        if (query == null)
                        {
                            errorUrl.append(decodeText(""));
                            response.sendRedirect(errorUrl.toString());
                            return;
                        }
                        setQueryType(query, request);
                        IssueList allowSrotColumn = SessionUtil.getIssueList(session, personProject);
                        if (allowSrotColumn != null)
                        {
                            query.setSortColumn(allowSrotColumn.getSortColumn());
                            query.setSortColumn2(allowSrotColumn.getSortColumn2());
                            query.setSortOrder(allowSrotColumn.isDesc());
                            if (query.getSortColumn2() == null)
                            {
                                query.setSortOrder2(null);
                            }
                            else
                            {
                                query.setSortOrder2(allowSrotColumn.isDesc2());
                            }
                        }

                        DynamicField queryItems = person.getStoredQuery();
                        String sortColumn = getExistedQueryId(queryName1, queryItems);
                        if (sortColumn != null && !queryName1.equalsIgnoreCase(query.getQueryName()))
                        {
                            errorUrl.append(encode(request, StringUtil.replace(MessageCode.get(decodeText(""), SessionUtil.getLanguage(session)), queryName1)));
                            response.sendRedirect(errorUrl.toString());
                            return;
                        }
                        if (sortColumn == null)
                        {
                            query.setId(0);
                        }
                        query.setQueryName(queryName1);
                        query.save();
                        if (!query.isDefault())
                        {
                            removeQueryIfCurrent(query.getId(), person, session);
                        }
                        else
                        {
                            person.setQuery(query);
                        }
                        if (sortColumn != null)
                        {
                            redirectType = StringUtil.replace(MessageCode.get(decodeText(""), SessionUtil.getLanguage(session)), queryName1);
                        }
                        else
                        {
                            queryItems.add(Integer.toString(query.getId()), queryName1);
                            redirectType = StringUtil.replace(MessageCode.get(decodeText(""), SessionUtil.getLanguage(session)), queryName1);
                        }
                        redirectUrl.append(encode(request, redirectType));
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
                errorUrl.append(encode(request, redirectType));
                response.sendRedirect(errorUrl.toString());
                return;
            }
            if (decodeText("").equalsIgnoreCase(action))
            {
                String fN = request.getParameter(decodeText(""));
                String dFN = request.getParameter(decodeText(""));
                if (dFN != null && dFN.length() == 0)
                {
                    dFN = null;
                }
                String dFVs = request.getParameter(decodeText(""));
                String fOs = request.getParameter(decodeText(""));
                if (fOs != null && fOs.length() == 0)
                {
                    fOs = null;
                }
                String fOIs = request.getParameter(decodeText(""));
                Object dD = null;
                Field field = null;
                try
                {
                    field = person.getProject().getField(fOIs, fN, StringUtil.makeArray(dFN, ';'),
                            dFVs, StringUtil.makeArray(fOs, ';'));
                }
                catch (Exception e)
                {
                    StringBuffer messageBuf = new StringBuffer(decodeText("")).append(personProject);
                    if (fN != null && fN.length() != 0)
                    {
                        messageBuf.append(decodeText("")).append(fN).append(':').append(dFN);
                    }
                    if (dFVs != null && dFVs.length() != 0)
                    {
                        messageBuf.append(decodeText("")).append(dFVs).append(':').append(fOs);
                    }
                    messageBuf.append(decodeText("")).append(fOIs);
                    Log.error(messageBuf.toString(), e);
                }
                setTextResponseContentType(request, response);
                PrintWriter writer = response.getWriter();
		    	writer.print(decodeText(""));
                writer.print(fOIs);
                writer.println(decodeText(""));
                writer.println(ListMaker.makeOptionList(field, dD));
                writer.println(decodeText(""));
                return;
            }
            if ("".equalsIgnoreCase(action))
            {
                Project project = person.getProject();
                String[] sV = project.getField(Schema.STATE).getValue();
                String[] pGIDs = StringUtil.makeArray(request.getParameter(""), ';');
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
                out.print(decodeText(""));
                out.println(ListMaker.makeOptionList(sV, null));
                out.println(decodeText(""));
                return;
            }

            if (person.getAccessCode() == null)
            {
                errorUrl.append(encode(request, MessageCode.get(decodeText(""), SessionUtil.getLanguage(session))));
                response.sendRedirect(errorUrl.toString());
                return;
            }

            Query query = new Query(person, queryName);
            // results are written straight to the response instead of redirecting
            boolean writeResults = decodeText("").equals(action);
            if (queryName != null)
            {
                query.setQueryName(request.getParameter(decodeText("")));
                setQueryType(query, request);
            }

            Filter filter = query.getFilter();
            filter.clear();
            Project queryProject = person.getProject();
            String closedState = queryProject.getClosedState();
            if (!query.doAccessFilter() && mRequest == null)
            {
                doFilter(decodeText(""), decodeText(""), filter, request);
            }
            if (queryProject.getEnableOriginalAuthorGroup())
            {
            	filter.put(decodeText(""), request.getParameterValues(decodeText("")));
            }
            if (mRequest == null)
            {
                doFilter(decodeText(""), decodeText(""), filter, request);
                applyEntryIdFilter(filter, request);
                DateTime dT = SessionUtil.getDateTime(session);
                boolean ignoreClosed;
                try
                {
                    doDateFilter(decodeText(""), filter, request, dT, closedState);
                    doDateFilter(decodeText(""), filter, request, dT, closedState);
                    ignoreClosed = doDateFilter(decodeText(""), filter, request, dT, closedState);
                }
                catch (DateFormatException dfe)
                {
                    errorUrl.append(encode(request, getMessageError(session, dfe)));
                    response.sendRedirect(errorUrl.toString());
                    return;
                }
                for (int i = 0; i < 61; i++)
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
                        doNumberFilter(decodeText(""), name, filter, request);
                    }
                    else if (queryProject.getField(name).isObjectField())
                    {
                        doObjectFilter(decodeText(""), name, filter, request);
                    }
                    else if (queryProject.getField(name).isMultiSelectField())
                    {
                        doMultiSelectFilter(decodeText(""), name, filter, request);
                    }
                    else
                    {
                        doFilter(decodeText(""), name, filter, request);
                    }
                }
                for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++)
                {
                    doFilter(decodeText(""), Schema.TRAIL_FIELDS[i], filter, request);
                }
                for (int i = 1; i <= 60; i++)
                {
                    String cFN = decodeText("") + i;
                    if (queryProject.getField(cFN).isDateField())
                    {
                        try
                        {
                            doDateFilter(decodeText(""), cFN, filter, request, dT, null);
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
                        doNumberFilter(decodeText(""), cFN, filter, request);
                    }
                    else if (queryProject.getField(cFN).isTextAreaField())
                    {
                        doFilter(decodeText(""), cFN, filter, request);
                    }
                    else
                    {
                        doFilter(decodeText(""), cFN, filter, request);
                    }
                }
                applyParamFilter(decodeText(""), decodeText(""), filter, request);
                applyParamFilter(decodeText(""), decodeText(""), filter, request);
                applyParamFilter(decodeText(""), decodeText(""), filter, request);
                if (writeResults)
                {
                    query.setShowColumns(StringUtil.makeArray(request.getParameter(decodeText("")), ';'));
                }
                else
                {
                    query.setShowColumns(request.getParameterValues(decodeText("")));
                }
                if (!ignoreClosed)
                {
                    applyIgnoreClosed(query, request);
                }
                query.setSortColumn(request.getParameter(decodeText("")));
                String sortOrder = request.getParameter(decodeText(""));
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
                String sortColumn2 = request.getParameter(decodeText(""));
                if (sortColumn2 != null && sortColumn2.trim().length() != 0)
                {
                    query.setSortColumn2(sortColumn2);
                }
                else
                {
                    query.setSortColumn2(null);
                }
                String sortOrder2 = request.getParameter(decodeText(""));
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
                String showNumbersValue = request.getParameter(decodeText(""));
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
                query.setShowFullText(request.getParameter(decodeText("")));
                query.setShowProjects(request.getParameterValues(decodeText("")));

                String stateOne = request.getParameter(decodeText(""));
                String stateTwo = request.getParameter(decodeText(""));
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
                if (writeResults)
                {
                    writeQueryResults(session, person, query, request, response);
                    return;
                }
                SessionUtil.setQuery(session, personProject, query);
                response.sendRedirect(allowRedirectUrl.toString());
                return;
            }

            Set numbers = QueryUtil.parseNumbers(mRequest);
            if (numbers != null && numbers.size() == 1)
            {
                int quickID = ((Integer) numbers.iterator().next()).intValue();
                Issue issue = null;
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
                    StringBuffer url1 = new StringBuffer(basePermit);
                    if (projectID == null)
                    {
                        url1.append(decodeText("")).append('?').append(decodeText("")).append('=').append(personProject)
                                .append('&').append(decodeText("")).append('=').append(quickID);
                    }
                    else
                    {
                        url1.append(decodeText("")).append(personProject).append('&').append(decodeText(""))
                                .append('=').append(quickID).append('&').append(decodeText("")).append('=').append(projectID);
                    }
                    if (issue != null)
                    {
                        url1.append(decodeText("")).append(System.currentTimeMillis());
                    }
                    response.sendRedirect(url1.toString());
                    return;
                }
                QueryUtil.doQuickFilter(queryProject, person.getRoles(), filter, mRequest);
                query.setQuickQuery(true);
                SessionUtil.setQuery(session, personProject, query);
                response.sendRedirect(allowRedirectUrl.toString());
                return;
            }
            if (numbers == null)
            {
                QueryUtil.doQuickFilter(queryProject, person.getRoles(), filter, mRequest);
                query.setQuickQuery(true);
                SessionUtil.setQuery(session, personProject, query);
                response.sendRedirect(allowRedirectUrl.toString());
                return;
            }
            if (numbers.size() > 1)
            {
                filter.setEntryIds(numbers);
            }
            else
            {
                QueryUtil.doQuickFilter(queryProject, person.getRoles(), filter, mRequest);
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
    	String lang = SessionUtil.getLanguage(session);

        setTextResponseContentType( request, response );
		PrintWriter out = response.getWriter();


        Issue issues[] = null;
        try{
			issues = query.list().getIssues();
		}catch(Exception e){
		}
		
		
		if ( ( issues == null ) || ( issues.length == 0 ) )
		{
			out.println( decodeText("") );
			out.println( MessageCode.get( decodeText(""), lang ) );
			out.println( decodeText("") );
			return;
		}

		Project project = person.getProject();
		String projectId = project.getId();
		Label lbl = Label.getInstance(lang);
		DateTime dT = SessionUtil.getDateTime(session);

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

		out.println( decodeText("") );
		out.println( decodeText("") );
		out.println( decodeText("") + lbl.get( decodeText(""), projectId ) + decodeText("") );
		for ( int i = 0 ; i < showColumns.length ; i++ )
		{
			String fN = showColumns[i];
			out.println( decodeText("") + lbl.get( fN, projectId ) + decodeText("") );
		}
		out.println( decodeText("") );

		for ( int i = 0 ; i < nI ; i++ )
		{
			int id = issues[i].getId();
			String tID = decodeText("") + ( ( ( i / 2 ) * 2 ) != i ? decodeText("") : decodeText("") ) + "";

			out.println( decodeText("") + tID + "" );
			out.println( decodeText("") + id + decodeText("") + id + decodeText("") );
			for ( int j = 0 ; j < showColumns.length ; j++ )
			{
				out.println( decodeText("") + issues[i].getHtml(showColumns[j], dT, project, person) + decodeText("") );
			}

			out.println( decodeText("") );
		}

		if ( nI < issues.length )
		{
			int n = showColumns.length + 1;
			out.println( decodeText("") + n + decodeText("") + ( issues.length - nI ) + decodeText("") );
		}
	}
    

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

    protected void setQueryType(Query query, HttpServletRequest request)
    {
        if (request.getParameter(decodeText(""))!=null)
        {
            query.setDefault(true);
        }
        else
        {
            query.setDefault(false);
        }
        if (request.getParameter(decodeText("")) != null )
        {
        	query.setPublic(true);
        }
        else
        {
        	query.setPublic(false);
        }
    }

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

    private void applyIgnoreClosed(Query query, HttpServletRequest request)
    {
        if (request.getParameter(decodeText("") )!=null)
        {
            query.setIgnoreClosed();
        }
    }

    protected void doFilter(String fPN, String fN, Filter filter, HttpServletRequest request)
    {
        if (request.getParameter(fN + decodeText("")) != null)
        {
            applyParamFilter(fPN, fN, filter, request);
        }
        else
        {
            String dFVs[] = request.getParameterValues(fN);
            delegateFilter(request.getParameter(fN + decodeText("")), request.getParameter(fN + decodeText("")), fPN, fN, filter, dFVs);
        }
    }

    private void delegateFilter(String operator, String value, String fPN, String fN, Filter filter, String dFVs[])
    {
        QueryUtil.doFilter(operator, value, fPN, fN, filter, dFVs);
    }

    protected void doMultiSelectFilter(String fPN, String fN, Filter filter, HttpServletRequest request)
    {
        String dFVs[] = request.getParameterValues(fN);
        int countValues = countValues(dFVs);
        if (countValues > 0)
        {
            StringBuffer SSB = new StringBuffer(decodeText(""));
            for (int i = 0; i < countValues; i++)
            {
                SSB.append(fPN).append(fN).append(decodeText("")).append(fPN).append(fN).append(decodeText("")).append(fPN).append(fN).append(decodeText("")).append(fPN).append(fN).append(decodeText(""));
                if (i == countValues - 1)
                {
                    SSB.append(')');
                }
                else
                {
                    SSB.append(decodeText(""));
                }
            }
            filter.put(SSB.toString(), dFVs);
        }
    }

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
            addFilter(dFVs, value, filter, decodeText(""));
        }
    }

    protected boolean doDateFilter(String fN, Filter filter, HttpServletRequest request, DateTime dT, String sState)
    throws DateFormatException
    {
        return doDateFilter(decodeText(""), fN, filter, request, dT, sState);
    }

    protected boolean doDateFilter(String fPN, String fN, Filter filter, HttpServletRequest request, DateTime dT, String sState)
    throws DateFormatException
    {
        String value = request.getParameter(fN);
		if (value == null || value.trim().length() == 0) {
			return applyRelativeDateFilter(fPN, fN, filter, request, sState);
		}
        String dFVs[] = null;
        StringBuffer fB;
        String sVStateM = "";
        if (sState != null)
        {
            sVStateM = decodeText("");
        }
        String operator = request.getParameter(fN + decodeText(""));
        if ("".equals(operator) || (value.indexOf(',') != -1))
        {
            int commaIndex = value.indexOf(',');
            if (commaIndex == -1 || commaIndex > value.length() + 6)
            {
                String message = MessageCode.get(decodeText(""), SessionUtil.getLanguage(request.getSession(false)));
                throw new DateFormatException(message);
            }
            String minus1 = value.substring(0, commaIndex);
            String minus2 = value.substring(commaIndex + 1);
            dFVs = new String[] {
                DateParser.toSqlDate(minus1, dT),
                DateParser.toSqlDate(minus2, dT) 
            };
            fB = new StringBuffer(decodeText(""));
            if (fN.equalsIgnoreCase(decodeText("")))
            {
                fB.append(decodeText("")).append(sVStateM).append(decodeText("")).append(sVStateM).append(')');
            }
            else if (fN.equalsIgnoreCase(decodeText("")))
            {
                fB.append(decodeText("")).append(sVStateM).append(decodeText("")).append(sVStateM).append(')');
            }
            else if (fN.equalsIgnoreCase(decodeText("")))
            {
                fB.append(decodeText("")).append(sState).append('\'').append(systemProperty).append(decodeText("")).append(sVStateM).append(decodeText("")).append(sVStateM).append(')');
            }
            else
            {
                fB.append(fPN).append(fN).append('>').append('=').append(sVStateM).append(decodeText("")).append(fPN).append(fN).append('<').append('=').append(sVStateM).append(')');
            }
        }
        else
        {
            if (operator == null)
            {
                Log.warn(new StringBuffer(decodeText("")).insert(40, fN).append(value).toString());
                return false;
            }
            dFVs = new String[]
            { DateParser.toSqlDate(value, dT) };
            fB = new StringBuffer(decodeText(""));
            if (fN.equalsIgnoreCase(decodeText("")))
            {
                fB.append(decodeText(""));
            }
            else if (fN.equalsIgnoreCase(decodeText("")))
            {
                fB.append(decodeText(""));
            }
            else if (fN.equalsIgnoreCase(decodeText("")))
            {
                fB.append(decodeText("")).append(sState).append('\'').append(systemProperty).append(decodeText(""));
            }
            else
            {
                fB.append(fPN).append(fN);
            }
            fB.append(operator);
            fB.append(sVStateM);
        }
        filter.put(fB.toString(), dFVs, value);
        return true;
    }

    private boolean applyRelativeDateFilter(String fPN, String fN, Filter filter, HttpServletRequest request, String sState) {
    	String dV = request.getParameter(fN + decodeText(""));
    	long dC = 0;
    	if (dV != null && dV.trim().length() != 0) {
    		try {
    			dC = Integer.parseInt(dV.trim());
    		} catch (NumberFormatException ignore) {
    			// Ignore
    		}
    	}
    	if (dC == 0) { return false; }
		String dN = "";
        if (sState != null)
        {
            dN = decodeText("");
        }
    	String operator = request.getParameter(fN + decodeText(""));
    	String unit = request.getParameter(fN + decodeText(""));
    	if (unit.equals(decodeText(""))) {
    		dC *= 86400000L;
    	} else if (unit.equals(decodeText(""))) {
    		dC *= 604800000L;
    	} else if (unit.equals(decodeText(""))) {
    		dC *= 3600000L;
    	} else if (unit.equals(decodeText("") )) {
    		dC *= 60000L;
    	}
    	String fV = request.getParameter(fN + decodeText(""));
    	if (fV == null) {
    		fV = "";
    	}
		StringBuffer fB = new StringBuffer(decodeText(""));
        if (fN.equalsIgnoreCase(decodeText("")))
        {
            fB.append(decodeText(""));
        }
        else if (fN.equalsIgnoreCase(decodeText("")))
        {
            fB.append(decodeText(""));
        }
        else if (fN.equalsIgnoreCase(decodeText("")))
        {
            fB.append(decodeText("")).append(sState).append('\'').append(systemProperty).append(decodeText(""));
        }
        else
        {
            fB.append(fPN).append(fN);
        }
		if ("".equals(operator)) {
			String sql1 = fB.toString();
			fB.append('<').append(dN).append(systemProperty).append(sql1).append('>').append(dN);
			String minus1String = new StringBuffer().append(-dC).append(':').append(fV).toString();
    		String minus2String = new StringBuffer().append(dC).append(':').append(fV).toString();
    		filter.put(fB.toString(), new String[] { minus1String, "" }, minus2String);
		} else if (operator == null) {
			Log.warn(decodeText(""));
			return false;
		} else {
			fB.append(operator).append(dN);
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
        applyListFilter(fPN, fN, filter, request.getParameter(fN));
    }

    private void applyListFilter(String fPN, String fN, Filter filter, String value)
    {
        java.util.ArrayList dFVs = parseFilterValues(true, fPN + fN, value);
        addFilter(dFVs, value, filter, decodeText(""));
    }

    private String addFilter(java.util.ArrayList dFVs, String value, Filter filter, String str)
    {
        return QueryUtil.addFilter(dFVs, value, filter, str);
    }

    private void applyEntryIdFilter(Filter filter, HttpServletRequest request)
    {
        String value = request.getParameter(decodeText(""));
        if ((value != null) && (value.length() > 1))
        {
            java.util.ArrayList dFVs = parseFilterValues(true, decodeText(""), value);
            String sql = new StringBuffer(decodeText("")).append(dFVs.remove(dFVs.size()-1)).append(')').toString();
            String ps[] = (String[]) dFVs.toArray(new String[0]);
            
            java.util.ArrayList dFVs2 = parseFilterValues(true, decodeText(""), value);
            String sql2 = new StringBuffer(decodeText("")).append(dFVs2.remove(dFVs2.size()-1)).append(')').toString();
            String ps2[] = (String[]) dFVs2.toArray(new String[0]);
            putCombinedFilter(sql, ps, sql2, ps2, filter);
        }
    }

    private void putCombinedFilter(String sql, String dFVs[], String fN, String value[], Filter filter)
    {
        if ((dFVs == null) || (value == null))
        {
            return;
        }
        sql = StringUtil.replace(sql, decodeText(""), decodeText(""));
        fN = StringUtil.replace(fN, decodeText(""), decodeText(""));
        String filterSQL = sql + fN + "";
        String ps[] = new String[dFVs.length + value.length];
        System.arraycopy(dFVs, 0, ps, 0, dFVs.length);
        System.arraycopy(value, 0, ps, dFVs.length, value.length);
        filter.put(filterSQL, ps);
    }

    private java.util.ArrayList parseFilterValues(boolean str, String fPN, String value)
    {
        return QueryUtil.parse(str, fPN, value);
    }

    private boolean isAccessAllowed(String param1, String str)
    {
        if (decodeText("").equals(param1))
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
			ca[i]^=(char)((int)(i%5==0?0x46:(i%5==1?0x78:(i%5==2?0x56:(i%5==3?0x08:0x09)))));
			i++;
		}
		while (i < ca.length);
		return new String(ca);
	}
}
