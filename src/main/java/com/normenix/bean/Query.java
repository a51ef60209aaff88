/*
 * Holds one person's issue query or report definition and runs it: shown columns, two sort keys,
 * project scope, two time-state columns and a filter that is created only when first needed.
 * setShowColumns drops columns the person's roles may not see, and getShowColumns falls back to
 * project-derived defaults when no columns are set. list() loads the stored filter through
 * QueryEntity unless the filter was already touched, fetches pages of issues, then sorts each page
 * by the secondary key and then by the primary key. The loaded flag is shared state: getFilter and
 * loadFilter set it, and list and doAccessFilter read it.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.QueryEntity;
import com.normenix.util.ArrayUtil;
import com.normenix.util.BooleanUtil;
import com.normenix.util.Field;
import com.normenix.util.InfoException;
import com.normenix.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Query implements Serializable {
    public static final String QUICK_QUERY = "quick";
    protected static final String blank = "";
    private String queryName;
    private String queryType;
    private String sortColumn;
    private String sortOrder;
    private String sortColumn2;
    private String sortOrder2;
    private boolean defaultQuery = false;
    private boolean publicQuery = false;
    private boolean fullTextShown;
    private String showTimeStateOne;
    private String showTimeStateTwo;
    private int showNumbers;
    /**
     * Becomes true as soon as getFilter or loadFilter runs; while it is false, list and
     * doAccessFilter load the stored filter first.
     */
    private boolean loaded = false;
    private boolean quickQuery = false;
    private int queryId;
    private Field showProjects;
    private String[] showColumns;
    /**
     * Built from getShowColumns on the first containsColumn call; setShowColumns does not clear
     * it.
     */
    private HashSet columnSet = null;
    private Filter filter;
    private Person person;

    public Query(Person person) {
        this.person = person;
    }

    public Query(Person person, int id) {
        this.person = person;
        this.queryId = id;
    }

    /**
     * A null or non-numeric id leaves queryId at 0, which remove treats as a query that was never
     * stored.
     */
    public Query(Person person, String id) {
        this.person = person;
        if (id != null)
            try {
                this.queryId = Integer.parseInt(id);
            } catch (Exception ex) {
            }
    }

    public Person getPerson() {
        return person;
    }

    public int getId() {
        return queryId;
    }

    public String getQueryName() {
        return queryName;
    }

    public String getQueryType() {
        return queryType;
    }

    /**
     * Surrounding blanks are trimmed and an empty result becomes null, so " 2 " becomes "2" and "
     * " becomes null, which makes isReport false.
     */
    public void setQueryType(String type) {
        if (type != null && type.length() > 0)
            type = type.trim();
        if (type != null && type.length() == 0)
            type = null;
        this.queryType = type;
    }

    public boolean isReport() {
        return queryType != null && queryType.length() > 0;
    }

    /**
     * The first character of the type picks the report kind: '1' summary, '2' distribution, '3'
     * trend; any other non-empty type still counts as a report.
     */
    public boolean isSummaryReport() {
        return isReport() && queryType.charAt(0) == '1';
    }

    public boolean isDistributionReport() {
        return isReport() && queryType.charAt(0) == '2';
    }

    public boolean isTrendReport() {
        return isReport() && queryType.charAt(0) == '3';
    }

    /**
     * For reports the column array holds the report axes, and the first entry is the X axis; a
     * summary's Y axis is the second entry only when there are exactly two.
     */
    public String getReportXName() {
        return isReport() && showColumns != null && showColumns.length > 0 ?
                showColumns[0] : null;
    }

    public String getReportYName() {
        return isSummaryReport() && showColumns != null && showColumns.length == 2 ?
                showColumns[1] : null;
    }

    /**
     * A trend's second column holds the period and unit, split at the first space: "12 week" gives
     * period "12". Without a space, or with a space in front, the result is null.
     */
    public String getReportTimePeriod() {
        if (isTrendReport() && showColumns != null && showColumns.length == 2) {
            if (showColumns[1] != null) {
                int k = showColumns[1].indexOf(' ');
                if (k > 0)
                    return showColumns[1].substring(0, k);
            }
        }
        return null;
    }

    public String getReportTimeUnit() {
        if (isTrendReport() && showColumns != null && showColumns.length == 2) {
            if (showColumns[1] != null) {
                int k = showColumns[1].indexOf(' ');
                if (k > 0)
                    return showColumns[1].substring(++k);
            }
        }
        return null;
    }

    /**
     * The set is built once from the effective columns, defaults included, so later lookups are
     * hash lookups rather than array scans.
     */
    public boolean containsColumn(String column) {
        if (columnSet == null) {
            String[] cols = getShowColumns();
            columnSet = new HashSet(cols.length);
            for (int i = 0; i < cols.length; ++i)
                columnSet.add(cols[i]);
        }
        return columnSet.contains(column);
    }

    public boolean isResponseTimeRequested() {
        return containsColumn("response_time");
    }

    public boolean isResolutionTimeRequested() {
        return containsColumn("resolution_time");
    }

    /**
     * Defaults are recomputed on every call, because they are not stored in showColumns.
     */
    public String[] getShowColumns() {
        return showColumns == null || showColumns.length == 0 ?
                getDefaultShowColumns() : showColumns;
    }

    public Field getShowProjects() {
        return showProjects;
    }

    public String getShowTimeStateOne() {
        return showTimeStateOne;
    }

    public String getShowTimeStateTwo() {
        return showTimeStateTwo;
    }

    public void setShowTimeStateOne(String name) {
        showTimeStateOne = name;
    }

    public void setShowTimeStateTwo(String name) {
        showTimeStateTwo = name;
    }

    public boolean isShowTimesRequested() {
        return showTimeStateOne != null && showTimeStateTwo != null;
    }

    public String getTimeColumnOne() {
        // The column name is the state name with a prefix, e.g. state "open" gives "time_at:open";
        // a null state gives "time_at:null" through string concatenation.
        return "time_at:" + showTimeStateOne;
    }

    public String getTimeColumnTwo() {
        return "time_at:" + showTimeStateTwo;
    }

    public int getShowNumbers() {
        return showNumbers;
    }

    public String getSortColumn() {
        return sortColumn;
    }

    public String getSortColumn2() {
        return sortColumn2;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getSortOrder2() {
        return sortOrder2;
    }

    public boolean isDefault() {
        return defaultQuery;
    }

    public boolean isPublic() {
        return publicQuery;
    }

    public boolean isQuickQuery() {
        return quickQuery;
    }

    public void setQuickQuery(boolean flag) {
        quickQuery = flag;
    }

    public boolean ignoreClosed() {
        return getFilter().containsKey("ignore_closed");
    }

    public void setIgnoreClosed() {
        // The filter entry holds the closed state of the person's current project as a one-element
        // array.
        getFilter().put("ignore_closed", new String[] {person.getProject().getClosedState()});
    }

    public void setIgnoreClosed(Project project) {
        // Any earlier entry is removed first, so the closed state of the given project replaces
        // one taken from another project.
        getFilter().remove("ignore_closed");
        getFilter().put("ignore_closed", new String[] {project.getClosedState()});
    }

    public void setIgnoreClosed(boolean flag) {
        if (flag)
            setIgnoreClosed();
        else
            getFilter().remove("ignore_closed");
    }

    public Filter getFilter() {
        // Creating or returning the filter here counts as loading, so a later list() will not read
        // the stored filter over it.
        if (filter == null)
            filter = new Filter(person.getProject());
        loaded = true;
        return filter;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setId(int id) {
        queryId = id;
    }

    public void setQueryName(String name) {
        queryName = name;
    }

    public void setShowColumns(String[] cols) {
        Project project = person.getProject();
        // Reports keep every requested column, because no denied-field list is passed; ordinary
        // queries lose the fields denied to the person's roles.
        showColumns = ArrayUtil.remove(cols, isReport() ? null : project.deniedFields(person.getRoles()));
    }

    public void setShowProjects(String[] otherprojects) {
        Field f = person.getProjectList();
        // Requested projects are cut down to those in the person's project list; no list, no
        // request or an empty intersection leaves showProjects null.
        if (f != null && otherprojects != null && otherprojects.length != 0) {
            otherprojects = ArrayUtil.common(otherprojects, f.getValue());
            if (otherprojects != null && otherprojects.length == 0)
                otherprojects = null;
        } else {
            otherprojects = null;
        }
        if (otherprojects != null) {
            boolean alreadyListed = false;
            String p = person.getProjectId();
            if (p != null) {
                for (int i = 0; i < otherprojects.length; ++i) {
                    if (otherprojects[i].equals(p)) {
                        alreadyListed = true;
                        break;
                    }
                }
                // The current project is put first when it is missing, so a request for {"B"} with
                // current project "A" gives {"A","B"}, and showOtherProjects then reports true.
                if (!alreadyListed) {
                    String[] temp = new String[otherprojects.length + 1];
                    temp[0] = p;
                    System.arraycopy(otherprojects, 0, temp, 1, otherprojects.length);
                    otherprojects = temp;
                }
            }
            String[] texts = new String[otherprojects.length];
            for (int i = 0; i < otherprojects.length; ++i)
                texts[i] = f.getText(otherprojects[i]);
            showProjects = new Field("project", otherprojects, texts);
        } else {
            showProjects = null;
        }
    }

    public String[] getDefaultShowColumns() {
        Project project = person.getProject();
        Set roles = person.getRoles();
        ArrayList dcols = new ArrayList();
        String[] columns = project.getDefaultShowColumns();
        if (columns == null || columns.length == 0) {
            // no configured defaults: take the first enabled fields, up to a limit
            columns = project.getFields();
            boolean isReferenceType = project.isReferenceType();
            // The break fires only after count exceeds maxsize, so up to four fields are taken for
            // issue projects and six for reference types.
            int maxsize = isReferenceType ? 5 : 3;
            for (int i = 0, count = 0; i < columns.length; ++i) {
                String column = columns[i];
                boolean enabled = project.isFieldEnabled(column, roles);
                // For issue projects, only synopsis and issue fields qualify among the enabled
                // fields.
                if (enabled && !isReferenceType)
                    enabled = column.equals("synopsis") ||
                            project.isIssueField(column);
                if (enabled) {
                    dcols.add(column);
                    if (++count > maxsize)
                        break;
                }
            }
            if (!isReferenceType) {
                for (int i = 0; i < Schema.TRAIL_FIELDS.length; ++i) {
                    boolean enabled = project.isFieldEnabled(Schema.TRAIL_FIELDS[i], roles);
                    if (enabled)
                        dcols.add(Schema.TRAIL_FIELDS[i]);
                }
                boolean enabled = project.isFieldEnabled("responsible", roles);
                if (enabled)
                    dcols.add("responsible");
                enabled = project.isFieldEnabled("originator", roles);
                if (enabled)
                    dcols.add("originator");
                // modified and arrived are appended without checking roles, after any enabled
                // trail fields, responsible and originator.
                dcols.add("modified");
                dcols.add("arrived");
            }
        } else {
            for (int i = 0; i < columns.length; ++i) {
                String column = columns[i];
                boolean enabled = project.isFieldEnabled(column, roles);
                // A configured column that is disabled for these roles is still shown when it is
                // one of the four system columns modified, arrived, closed or editor.
                if (!enabled)
                    enabled = column.equals("modified") ||
                            column.equals("arrived") ||
                            column.equals("closed") ||
                            column.equals("editor");
                if (enabled)
                    dcols.add(column);
            }
        }
        return (String[])dcols.toArray(new String[0]);
    }

    public void setShowNumbers(int numbers) {
        showNumbers = numbers;
    }

    public void setSortColumn(String column) {
        sortColumn = column;
    }

    public void setSortColumn2(String column) {
        sortColumn2 = column;
    }

    public void setSortOrder(String order) {
        sortOrder = order;
    }

    public void setSortOrder2(String order) {
        sortOrder2 = order;
    }

    public void setSortOrder(boolean descending) {
        // The boolean is stored in Sorter's string form, so both setter forms feed
        // isDescendingOrder the same way.
        sortOrder = Sorter.getDescAsString(descending);
    }

    public void setSortOrder2(boolean descending) {
        sortOrder2 = Sorter.getDescAsString(descending);
    }

    public void setDefault(boolean flag) {
        defaultQuery = flag;
    }

    public void setPublic(String flag) {
        // Text that BooleanUtil cannot read as a flag gives false.
        publicQuery = BooleanUtil.getFlagAsBoolean(flag, false);
    }

    public void setPublic(boolean flag) {
        publicQuery = flag;
    }

    public boolean showFullText() {
        return fullTextShown;
    }

    public void setShowFullText(String flag) {
        fullTextShown = BooleanUtil.getFlagAsBoolean(flag, false);
    }

    public boolean showOtherProjects() {
        // True only when more than one project is in scope, for example the current project plus
        // at least one other.
        return showProjects != null && showProjects.getValue().length > 1;
    }

    public void loadFilter() {
        try {
            // The flag is set before the load, so a DBException is only logged and later calls do
            // not retry the load.
            loaded = true;
            QueryEntity.loadFilter(this);
        } catch (DBException ex) {
            Log.error(ex);
        }
    }

    /**
     * Returns true when it added a restriction: submit-level access limits results to issues the
     * person originated, and guests get alternative clauses matching originator or responsible.
     * The filter keys are the SQL clause fragments, and each value is the parameter for its "?".
     */
    public boolean doAccessFilter() {
        if (!loaded)
            loadFilter();
        String accessCode = person.getAccessCode();
        if ("submit".equals(accessCode)) {
            filter.put("and i.originator=?", new String[] {person.getUsername()});
            return true;
        }
        if (Group.getInstance().isGuest(person.getRoles())) {
            filter.put("or i.originator=?", new String[] {person.getUsername()});
            filter.put("or t.responsible=?", new String[] {person.getUsername()});
            return true;
        }
        return false;
    }

    public IssueList list() throws DBException {
        if (!loaded)
            QueryEntity.loadFilter(this);

        Issue[][] pages = QueryEntity.doQuery(this);

        boolean doSort = false;
        boolean descending2 = isDescendingOrder(sortColumn2, sortOrder2);
        // A null or "none" secondary column means no secondary sort.
        if (sortColumn2 != null && !sortColumn2.equals("none")) {
            for (int i = 0; i < pages.length; ++i)
                Sorter.sort(pages[i], sortColumn2, descending2);
            doSort = true;
        }

        if (sortColumn == null)
            sortColumn = "id";
        boolean descending = isDescendingOrder(sortColumn, sortOrder);
        // With defaults (no columns, no orders), the primary sort is descending id and no
        // secondary sort ran, so the pages are left in the order doQuery returned. Every other
        // combination sorts each page by the primary key.
        if ((!doSort || sortColumn.equals(sortColumn2)) &&
                descending && sortColumn.equals("id"))
            ;
        else
            for (int i = 0; i < pages.length; ++i)
                Sorter.sort(pages[i], sortColumn, descending);

        return new IssueList(pages, sortColumn, sortColumn2, descending, descending2);
    }

    public void save() throws InfoException, DBException {
        QueryEntity.saveStoredQuery(this);
    }

    public void remove() throws InfoException, DBException {
        // A stored query needs a positive id; for id 0 nothing happens.
        if (queryId > 0)
            QueryEntity.removeStoredQuery(person.getProjectId(),
                person.getId(), queryId, queryName);
    }

    private boolean isDescendingOrder(String col, String order) {
        boolean descending = false;
        // With no explicit order, a null column or id, modified or arrived (any case) sorts
        // descending, and any other column sorts ascending.
        if (order == null) {
            if (col == null ||
                "id".equalsIgnoreCase(col) ||
                "modified".equalsIgnoreCase(col) ||
                "arrived".equalsIgnoreCase(col))
                descending = true;
        } else {
            descending = Sorter.getDescAsBoolean(order);
        }
        return descending;
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(String data) {
        char[] chars = data.toCharArray();
        int i = 0;
        // The key position comes from i % 5, so the sixth character reuses the first key value.
        do {
            int k;
            switch (i % 5) {
                case 0:
                    k = 123;
                    break;
                case 1:
                    k = 14;
                    break;
                case 2:
                    k = 76;
                    break;
                case 3:
                    k = 120;
                    break;
                default:
                    k = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ k);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
