/*
 * Writes issue lists and two-dimensional report counts as delimited text to an output stream. Both
 * public export methods choose the format the same way. When the csv.tab property is set or UTF-8
 * is requested, fields are tab-separated and written as UTF-16LE after a byte order mark.
 * Otherwise they use commas and the requested encoding. Each row is built in a StringBuffer, with
 * text fields passed through quoteField, and written by writeLine with a CRLF ending. The
 * PrintWriter from openWriter is closed in a finally block, which also closes the caller's stream.
 */
package com.normenix.bean;

import com.normenix.util.CharSets;
import com.normenix.util.DateTime;
import com.normenix.util.Field;
import com.normenix.util.Label;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class CsvExport {

	private static final char TAB = '\t';

	private static final char COMMA = ',';
	
	private static final String EMPTY = "";

	/** when set, exports always use the tab separator and the alternate encoding */
	private static boolean useTabSeparator = SystemProperties.getPropertyAsBoolean("csv.tab", false);

	/**
	 * Exports issues as CSV format
	 * @param query contains what to display
	 * @param data the issues to export
	 */
	public static void export(Query query, Issue[] data, String baseUrl, Project project,
							DateTime defaultLocaleDateTime, OutputStream output, String csvEncoding, String language) {
		// Starting from the given project means the first header uses its labels, and no section
		// break comes before issues of that same project.
		String prevProjId = project.getId();
		// The separator is chosen before csvEncoding is overwritten below; testing after the
		// overwrite would miss the UTF-8 case and leave commas in a UTF-16LE file.
		char separator = useTabSeparator || "UTF-8".equals(csvEncoding)
				? TAB : COMMA;
		PrintWriter out = null;
		try {
			if (useTabSeparator || "UTF-8".equals(csvEncoding)) {
				csvEncoding = "UTF-16LE";
			}
			out = openWriter(output, csvEncoding);
			writeHeaderRow(out, separator, query, prevProjId, language);
			String[] cols = query.getShowColumns();
			for (int i = 0; i < data.length; i++) {
				// data should be sorted project by project
				Issue issue = data[i];
				String currentProjId = issue.getProjectId();
				// Sections are split only when other projects are shown, and only when the project
				// ID changes, so unsorted data would produce repeated headers for the same
				// project.
				if (query.showOtherProjects() && !currentProjId.equals(prevProjId)) {
					// new project
					prevProjId = currentProjId;
					// write empty row
					writeLine(out, new StringBuffer().append("")); 
					// write header row for next project section
					writeHeaderRow(out, separator, query, prevProjId, language);
				}
				StringBuffer buf = new StringBuffer();
				// A null or one-character base URL gives a plain ID cell.
				if (baseUrl == null || baseUrl.length() < 2) {
					// don't build link - leave ID alone
					buf.append(issue.getId());
				} else {									
					// Builds a quoted spreadsheet formula cell with doubled inner quotes; for
					// baseUrl "app", project P1 and issue 42 the cell is
					// "=HYPERLINK(""app/editissue.jsp?project=P1&issue=42"",""42"")". The comma
					// between the arguments belongs to the formula and stays a comma even when the
					// separator is a tab.
					buf.append("\"=HYPERLINK(\"\"");
					buf.append(baseUrl);
					// Adds the slash only when it is missing, so "app" and "app/" give the same
					// link.
					if (baseUrl.charAt(baseUrl.length() - 1) != '/') {
						buf.append('/');
					}
					buf.append("editissue.jsp?project=");
					buf.append(currentProjId);
					buf.append("&issue=");
					buf.append(issue.getId());
					buf.append('\"').append('\"');
					buf.append(',');
					buf.append('\"').append('\"');
					buf.append(issue.getId());
					buf.append('\"').append('\"');
					buf.append(')');								
					buf.append('\"');				
				}
				
				// The cells after the ID must follow the order writeHeaderRow uses: project name,
				// shown columns, then the two time columns.
				if (query.showOtherProjects()) {
					buf.append(separator).append(quoteField(issue.getProject().getName(), separator));
				}
				for (int j= 0; j < cols.length; j++) {
					// add all columns
					buf.append(separator).append(quoteField(
							issue.getText(cols[j], defaultLocaleDateTime, project), separator));
				}
				if (query.isShowTimesRequested()) {
					// add time columns
					buf.append(separator).append(quoteField(issue.getText(query.getTimeColumnOne(),
							defaultLocaleDateTime, project), separator));
					buf.append(separator).append(quoteField(issue.getText(query.getTimeColumnTwo(),
							defaultLocaleDateTime, project), separator));
				}
				writeLine(out, buf);
				// Flushing after each row sends output to the stream as it is produced rather than
				// only at close.
				out.flush();
			}
		}
		finally {
			if (out != null) {
				out.close();
			}
		}
	}
	
	/**
	 * Builds the header for one project section, looking up labels per project, in the same column
	 * order as the data rows; the time columns appear under their raw column names rather than
	 * labels.
	 */
	private static void writeHeaderRow(PrintWriter out, char separator, Query query, String projectId,
										String language) {
		Label label = Label.getInstance(language);
		String _row = label.get("id", projectId);
		StringBuffer row = new StringBuffer(_row);
		// A first cell that begins with "ID" is known to make some spreadsheet programs misread
		// the file format, so that label is quoted; this applies to every section header, not only
		// the first.
		if (_row.startsWith("ID"))
			row.insert(0, '\"').append('\"');
		if (query.showOtherProjects()) {
			row.append(separator).append(label.get("project"));
		}
		String[] cols = query.getShowColumns();
		for (int j = 0; j < cols.length; j++) {
			row.append(separator).append(quoteField(label.get(cols[j], projectId), separator));
		}
		if (query.isShowTimesRequested()) {
			row.append(separator).append(query.getTimeColumnOne());
			row.append(separator).append(query.getTimeColumnTwo());

		}
		writeLine(out, row);
	}

	/**
	 * Exports a report as CSV format
	 * @param output output stream
	 * @param csvEncoding encoding description
	 */
	public static void export(Report report, OutputStream output, String csvEncoding, String language) {
		// Writes a cross table: a project line, a Y / X title line, a row of X labels plus Total,
		// one row per Y value with its counts and row sum, and a footer of column totals.
		Label label = Label.getInstance(language);
		String xName = report.getXName();
		String yName = report.getYName();
		String projId = report.getProject().getId();
		char separator = COMMA;
		if (useTabSeparator || "UTF-8".equals(csvEncoding)) {
			csvEncoding = "UTF-16LE";
			separator = TAB;
		}
		Field xField = report.getXField();
		Field yField = report.getYField();
		String[] x = xField.getValue();
		String[] xt = xField.getText();
		String[] y = yField.getValue();
		String[] yt = yField.getText();
		// Slots 0 to x.length-1 hold per-X column totals and the last slot holds the grand total,
		// which the footer prints in that order.
		int[] column = new int[x.length + 1];

		for (int i = 0; i <= x.length; i++) {
			column[i] = 0;
		}

		PrintWriter out = null;
		try {
			out = openWriter(output, csvEncoding);
			// write excerpt
			StringBuffer excerpt = new StringBuffer();
			excerpt.append(quoteField("Project: "+report.getProjectNames(), separator));
			writeLine(out, excerpt);

			// write header row: Y name and X name
			StringBuffer header = new StringBuffer();
			// Both axis names share one cell, joined by " / ".
			header.append(quoteField(label.get(yName, projId), separator)).append(" / ").append(
					quoteField(label.get(xName, projId), separator));
			writeLine(out, header);
			// write header row: X values
			StringBuffer subhead = new StringBuffer().append(' ');
			for (int i = 0; i < x.length; i++) {
				subhead.append(separator).append(quoteField(xt[i], separator));
			}
			subhead.append(separator).append("Total");
			writeLine(out, subhead);
			for (int j = 0; j < y.length; j++) {
				// Y name, counts per X value, row sum
				StringBuffer row = new StringBuffer(quoteField(yt[j], separator));
				int rowSum = 0;
				for (int i = 0; i < x.length; i++) {
					// For x = [a, b] with counts 2 and 3 in row r, the row becomes r,2,3,5 and
					// column grows by [2, 3, 5].
					int value = report.getCount(x[i], y[j]);
					rowSum += value;
					column[i] += value;
					column[x.length] += value;
					row.append(separator).append(value);
				}
				row.append(separator).append(rowSum);
				writeLine(out, row);
			}
			StringBuffer footer = new StringBuffer("Total");
			for (int i = 0; i <= x.length; i++) {
				footer.append(separator).append(column[i]);
			}
			writeLine(out, footer);
			out.flush();
		}
		finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Returns an empty cell for null and quotes a field only when it contains the separator or a
	 * newline; a field holding just a quote or a carriage return passes through unchanged.
	 */
	private static String quoteField(String field, char separator) {
		if (field==null) {
			return "";
		}
		if (field.indexOf(separator) != -1 || field.indexOf('\n') != -1) {
			// Carriage returns are normalized only in the quoted branch, so CRLF and lone CR both
			// become LF inside a cell.
			if (field.indexOf('\r') != -1) {
				// normalize line breaks to \n
				field = StringUtil.replace(
					StringUtil.replace(field, "\r\n","\n"),"\r","\n");
			}
			StringBuffer quoted = new StringBuffer().append('\"');
			int last = 0;
			int quote = field.indexOf('\"');
			// Each quote is kept and followed by a second one; for a"b,c the loop copies a" and
			// adds ", then the tail gives "a""b,c".
			while (quote != -1) {
				quoted.append(field.substring(last, ++quote));
				quoted.append('\"');
				last = quote;
				quote = field.indexOf('\"', last);
			}
			return quoted.append(field.substring(last)).append('\"').toString();
		}
		else {
			return field;
		}
	}

	/**
	 * Returns a writer in csvEncoding, or in the platform default when csvEncoding is null or not
	 * supported.
	 */
	private static PrintWriter openWriter(OutputStream output, String csvEncoding) {
		OutputStreamWriter writer = null;
		if (csvEncoding != null) {
			try {
				writer = new OutputStreamWriter(output, csvEncoding);
				// The UTF-16LE charset writes no byte order mark itself, so the mark goes straight
				// to the stream before the writer has emitted anything; if that write fails, the
				// export continues without it.
				if ("UTF-16LE".equals(csvEncoding)) {
					try {
						// write the byte order mark
						output.write(CharSets.BOM_16LE);
					}
					catch (IOException e) {
						// ignored
					}
				}
			}
			catch (UnsupportedEncodingException err) { /* path below applies */ }
		}
		if (writer == null) {
			// fall back to the platform default encoding
	    	writer = new OutputStreamWriter(output);
		}
		// apply PrintWriter functionality (e.g., print, flush)
	    return new PrintWriter(writer);
	}

	private static void writeLine(PrintWriter out, StringBuffer line) {
		// Appends CRLF to the caller's buffer itself, then prints it; PrintWriter records I/O
		// errors instead of throwing, so failed writes are not reported here.
		line.append("\r\n");
		out.print(line);
	}
	
	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decodeString(String str) {
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 14;
					break;
				case 1:
					key = 39;
					break;
				case 2:
					key = 50;
					break;
				case 3:
					key = 62;
					break;
				default:
					key = 54;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
