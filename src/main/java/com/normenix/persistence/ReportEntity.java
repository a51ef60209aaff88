package com.normenix.persistence;

import com.normenix.bean.Filter;
import com.normenix.bean.Project;
import com.normenix.bean.Report;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Copy issue counts to report data structure.
 */
public class ReportEntity extends DatabaseEntity {
    private static final String lineSeparator = System.getProperty("line.separator");

    /*
     * Query fragments; their placeholders are replaced when the query is built.
     */
    private static final String projectFilterSql = new StringBuffer()
    .append("from {prefix}_issue i, {prefix}_trail t")
    .append(lineSeparator).toString();

    private static final String databaseSpecificSql = new StringBuffer()
    .append("where t.issue_id = i.id")
    .append(lineSeparator)
    .append("and t.id = (select max(x.id) from {prefix}_trail x")
    .append(lineSeparator)
    .append("where x.issue_id = i.id")
    .append(lineSeparator)
    .append("{date})")
    .append(lineSeparator).toString();

    private static final String databaseMatchSql = new StringBuffer()
    .append("where i.id = t.issue_id")
    .append(lineSeparator)
    .append("and t.id in (select max(x.id) from {prefix}_trail x")
    .append(lineSeparator)
    .append("where x.issue_id = t.issue_id")
    .append(lineSeparator)
    .append("{date})")
    .append(lineSeparator).toString();

    private static final String unusedTextA = "";

    private static final String unusedTextB = "";

    private static final String unusedTextC = "";

    /**
     * Read issue counts from database.
     *
     * @param r   report bean with parameters and this is where results are saved
     * @throws com.normenix.persistence.DBException
     */
    public static void load(Report r)
            throws DBException {
        load(r, null, null);
    }
    
    /**
     * Read issue counts from database in date range.
     * Each selected project is queried; without a selection the report's project is used.
     *
     * @param r   report bean with parameters and this is where results are saved
     * @param startDate (optional) start date
     * @param endDate (optional) end date
     * @throws com.normenix.persistence.DBException
     */
    public static void load(Report r, Date startDate, Date endDate)
            throws DBException {
        if(r.getProjectList() != null && !r.getProjectList().isEmpty()) {
            String[] pid = r.getProjectList().getValue();
            for(int i=0;i<pid.length;i++)
                queryCounts(r, pid[i], startDate, endDate);
        } else
            queryCounts(r, null, startDate, endDate);

    }
    
    /**
     * Read issue counts from database in date range.
     *
     * @param r   report bean with parameters and this is where results are saved
     * @param projectId  If null, the project referenced in the Report structure should be used.
     * @param startDate (optional) start date
     * @param endDate (optional) end date
     * @throws com.normenix.persistence.DBException
     */
    private static void queryCounts(Report r, String projectId,
            Date startDate, Date endDate)
            throws DBException {
        String fname0 = r.getXName();
        String fname1 = r.getYName();
        Project project = r.getProject();
        if(projectId==null)
            projectId = project.getId();
        else if(!projectId.equals(project.getId()))
            project = Project.getInstance(projectId);
        
        boolean matchSql = getPool().getDatabaseName().equals("access");
        
        /*
         * On this database, field names that are not issue fields get a prefix
         */
        if(matchSql) {
            if(!project.isIssueField(fname0))
                fname0 = new StringBuffer("t.").append(fname0).toString();
            if(fname1!=null&&!project.isIssueField(fname1))
                fname1 = new StringBuffer("t.").append(fname1).toString();
        }
        
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = null;
        try {
            con = checkout();
            /*
             * Build SQL outer select and non-date filter
             */
            StringBuffer sb = new StringBuffer();
            sb.append("select ");
            sb.append(fname0);
            if(fname1!=null)
                sb.append(',').append(fname1);
            sb.append(", count(*)").append(lineSeparator);
            
            //date range criteria
            StringBuffer datecrit = new StringBuffer();
            if(startDate != null) {
                SQLProc proc = SQLStringParser.make("and x.date >= ?");
                proc.setTimestamp(1, new Timestamp(startDate.getTime()));
                datecrit.append(proc.getSqlString());
                datecrit.append(lineSeparator);
            }
            if(endDate != null) {
                SQLProc proc = SQLStringParser.make("and x.date <= ?");
                proc.setTimestamp(1, new Timestamp(endDate.getTime()));
                datecrit.append(proc.getSqlString());
                datecrit.append(lineSeparator);
            }
            
            /*
             * Build issue counts query by project fields.
             * A plain statement is used so that it can be retried on dead lock.
             */
            String issueCountSql = StringUtil.replace(projectFilterSql,"{prefix}",projectId);
            String countSql;
            if(getPool().getDatabaseName().equals("access")) {
                String temp =
                        StringUtil.replace(
                                databaseMatchSql,"{date}",datecrit.toString());
                countSql = StringUtil.replace(
                        temp,"{prefix}",
                        projectId);
            } else {
                String temp =
                        StringUtil.replace(
                                databaseSpecificSql,"{date}",datecrit.toString());
                countSql = StringUtil.replace(
                        temp,"{prefix}",
                        projectId);
            }
            Filter f = r.getFilter();
            f.addFnameFrom(sb,issueCountSql);
            sb.append(countSql);

            f.addFnameWhere(sb);
            String[] filterClause = f.getConstraint();
            sb.append(filterClause[0]);
            sb.append(filterClause[1]);
            sb.append(StringUtil.replace(datecrit.toString(),"x.date","i.arrived"));
            f.addGroupWhere(sb, r.getPerson().getGroupedUsers());

            sb.append("group by ").append(fname0);
            if(fname1!=null)
                sb.append(',').append(fname1);
            sql=sb.toString();

            stmt = con.createStatement();
            try {
                rs = stmt.executeQuery(sql);
            }catch(SQLException e) {
                rs = new DeadLock("report counts",e,stmt).retryQuery(sql);
            }
            Log.debug(sql);
            while (rs.next()) {
                String value0 = rs.getString(1);
                if(value0!=null) {
                    if(fname1==null)
                        r.setCount(value0.trim(),
                                rs.getInt(2));
                    else {
                        String value1 = rs.getString(2);
                        if(value1!=null)
                            r.setCount(value0.trim(),value1.trim(),
                                    rs.getInt(3));
                    }
                }
            }
            rs.close();
            rs = null;
            commitQuery(con);
        } catch (SQLException se) {
            checkDB(con,se);
            error(se, sql, StringUtil.replace(MessageCode.get("db.load.error"),"report counts"));
        } finally {
            close(rs);
            close(stmt);
            checkin(con);
        }
    }

    /**
     * Decodes an embedded string.
     */
    private static String decrypt(String s) {
        char[] cs = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 122;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        } while (i < cs.length);
        return new String(cs);
    }
}
