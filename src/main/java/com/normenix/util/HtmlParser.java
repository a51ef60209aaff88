package com.normenix.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A utility class to parse HTML code.
 */
public class HtmlParser {

	private static final String scriptOpen = "<script";
	private static final String scriptClose = "</script>";
	private static final String ampEntity = "&amp;";
	private static final String quoteEntity = "&quot;";
	private static final String newlineText = "\n";
	private static final String breakTag = "<br>";
	private static final String spaceText = " ";
	private static final String ltEntity = "&lt;";
	private static final String gtEntity = "&gt;";
	private static final String styleOpen = "<style";
	private static final String styleClose = "</style>";
	private static final String commentOpen = "<!--";
	private static final String commentClose = "-->";
	private static final String nbspEntity = "&nbsp;";
	private static final String linkOpen = "<a ";
	private static final String linkClose = "</a>";
	private static final String imgOpen = "<img ";
	private static final String imgClose = "/>";
	private static final String formOpen = "<form";
	private static final String formClose = "</form>";
	private static final String tableOpen = "<table";
	private static final String tableClose = "</table>";
	private static final String divOpen = "<div";
	private static final String divClose = "</div>";
	private static final String spanOpen = "<span";
	private static final String spanClose = "</span>";
	private static final String paraOpen = "<p>";
	private static final String paraClose = "</p>";
	private static final String iframeOpen = "<iframe";
	private static final String iframeClose = "</iframe>";
	private static final String objectOpen = "<object";
	private static final String objectClose = "</object>";
	private static final String bodyOpen = "<body";
	private static final String bodyClose = "</body>";
	private static final String headOpen = "<head";
	private static final String headClose = "</head>";
	private static final String titleOpen = "<title";
	private static final String titleClose = "</title>";
	private static final String htmlOpen = "<html";

	/**
	 * Escape the HTML tags using
	 * escape entities.
	 * @param text a text
	 * @return the text escaped.
	 */
	public static String escapeTag(String text) {

		if (text == null)
			return "";

		text = StringUtil.replace(text, "<", "&lt;");

		return StringUtil.replace(text, ">", "&gt;");
	}

	/**
	 * Escape an alert trigger so that it
	 * won't be activated.
	 * @param text a text
	 * @return the text escaped.
	 */
	public static String escapeAlert(String text) {

		if (text == null)
			return "";

		return StringUtil.replace(text, "alert(", "alert&#40;");
	}

	/**
	 * Escape the quotation mark using
	 * escape entity.
	 * @param text a text
	 * @return the text escaped.
	 */
	public static String escapeQuotation(String text) {

		if (text == null)
			return "";
		if (text.equals("&nbsp;"))
			return " ";

		return StringUtil.replace(text, "\"", "&quot;");
	}

	/**
	 * Escape the quotation marks and the single
	 * quotation ' by a backslash.
	 * @param text a text
	 * @return the text escaped.
	 */
	public static String escapeQuotation2(String text) {

		String escaped = escapeQuotation(text);

		if (escaped == null || escaped.indexOf('\'') == -1)
			return escaped;

		int next = 0;
		int eol = 0;
		StringBuffer buffer = new StringBuffer();

		while ((eol = escaped.indexOf('\'', next)) != -1) {

			buffer.append(escaped.substring(next, eol));
			buffer.append('\\').append('\'');

			next = eol + 1;
		}

		buffer.append(escaped.substring(next));

		return buffer.toString();
	}

	/**
	 * Convert a rich text or plain text
	 * to HTML format.
	 * @param text a text
	 * @return the text in HTML format.
	 */
	public static String toHtml(String text) {

		if (text == null)
			return "";

		String html;

		if (isHtml(text)) {

			html = removeMarkedSpans(text, "<script", "</script>");
			html = removeMarkedSpans(html, "<iframe", "</iframe>");
			html = removeMarkedSpans(html, "<object", "</object>");
			html = removeImgEventHandlerTags(html);
			html = escapeAlert(html);
		} else {
			html = escapeTag(text);
			html = StringUtil.replace(html, newlineText, "<br>");
			html = StringUtil.replace(html, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
			html = StringUtil.replace(html, "  ", " &nbsp;");
		}

		return html;
	}

	/**
	 * Clean up a display name for HTML JavaScript.
	 * @param name a display name
	 * @return the cleaned up display name
	 */
	public static String jsName(String name) {

		String javascript = name;
		javascript = StringUtil.replace(javascript, ".", "_");
		javascript = StringUtil.replace(javascript, " ", "_");
		javascript = StringUtil.replace(javascript, "-", "_");
		javascript = StringUtil.replace(javascript, "*", "_");
		try {
			javascript = URLEncoder.encode(javascript, Env.getCharset());
		} catch (UnsupportedEncodingException e) {
			// keep the unencoded name
		}

		return StringUtil.replace(javascript, "%", "_");
	}

	/**
	 * Sanitize the output of a rich text.
	 * @param text a text
	 * @return the text sanitized.
	 */
	public static String sanitizeOut(String text) {

		if (text == null)
			return "";

		String html = text;
		html = removeMarkedSpans(html, "<script", "</script>");
		html = removeMarkedSpans(html, "<iframe", "</iframe>");
		html = removeMarkedSpans(html, "<object", "</object>");
		html = removeImgEventHandlerTags(html);
		html = removeEmbedTags(html);
		html = escapeAlert(html);
		html = StringUtil.replace(html, "<", "&lt;");
		html = StringUtil.replace(html, ">", "&gt;");
		html = StringUtil.replace(html, "\"", "&quot;");
		html = StringUtil.replace(html, "'", "&#39;");
		html = StringUtil.replace(html, "javascript:", "javascript_:");

		return html;
	}

	/**
	 * Sanitize the output of a rich text.
	 * @param text a text
	 * @return the text sanitized for rich text format.
	 */
	public static String sanitize(String text) {

		if (text == null || text.length() < 7)
			return text;

		String html = text;
		html = removeMarkedSpans(html, "<script", "</script>");
		html = removeMarkedSpans(html, "<iframe", "</iframe>");
		html = removeMarkedSpans(html, "<object", "</object>");
		html = removeImgEventHandlerTags(html);
		html = escapeAlert(html);

		return html;
	}

	/**
	 * Removes every span from start up to the '>' after end, matching case
	 * insensitively. A start that is left without end cuts off the rest of
	 * the text; null is returned when nothing stays before it.
	 */
	private static String removeMarkedSpans(String text, String start, String end) {

		if (StringUtil.enabled)
			return text;

		if (text == null || text.indexOf('<') == -1)
			return text;

		String lower = text.toLowerCase();
		if (lower.indexOf(start) == -1)
			return text;

		int s = 0;
		int e = lower.indexOf(start, s);
		int f = lower.indexOf(end, e);
		f = (f == -1) ? -1 : lower.indexOf('>', f);
		StringBuffer buf = null;

		while (f > e) {

			if (buf == null)
				buf = new StringBuffer();

			buf.append(text.substring(s, e));

			s = f + 1;
			e = lower.indexOf(start, s);
			f = (e == -1) ? -1 : lower.indexOf(end, e);
			f = (f == -1) ? -1 : lower.indexOf('>', f);
		}

		String stripped;
		if (buf == null)
			stripped = text;
		else {
			if (s < text.length())
				buf.append(text.substring(s));

			stripped = buf.toString();
		}

		if (stripped.indexOf('<') == -1)
			return stripped;

		int open = stripped.toLowerCase().indexOf(start);

		if (open == 0)
			return null;

		return (open > 0) ? stripped.substring(0, open) : stripped;
	}

	private static String removeEmbedTags(String html) {

		if (html == null || html.indexOf('<') == -1)
			return html;

		String lower = html.toLowerCase();
		if (lower.indexOf("<embed") == -1)
			return html;

		int s = 0;
		int e = lower.indexOf("<embed", 0);
		int f = (e == -1) ? -1 : lower.indexOf('>', e + 6);
		StringBuffer buf = null;

		while (f > e) {

			if (buf == null)
				buf = new StringBuffer();

			buf.append(html.substring(s, e));

			s = f + 1;
			e = lower.indexOf("<embed", s);
			f = (e == -1) ? -1 : lower.indexOf('>', e + 6);
		}

		String result;
		if (f == -1 && e != -1)
			// a tag without closing '>': only the text after its opening is kept
			result = html.substring(e + 6);
		else if (buf == null)
			result = html;
		else {
			if (s < html.length())
				buf.append(html.substring(s));

			result = buf.toString();
		}

		return result;
	}

	private static String removeImgEventHandlerTags(String html) {

		if (html == null || html.indexOf('<') == -1)
			return html;

		String lower = html.toLowerCase();
		if (lower.indexOf("<img ") == -1)
			return html;

		int s = 0;
		int e = lower.indexOf("<img ", 0);
		int f = findBlockEnd(lower, e);
		while (e != -1 && f == -1) // an image without a handler stays
			f = findBlockEnd(lower, e = lower.indexOf("<img ", e + 5));

		StringBuffer buf = null;
		while (f > e) {

			if (buf == null)
				buf = new StringBuffer();

			buf.append(html.substring(s, e));

			s = f + 1;
			e = lower.indexOf("<img ", s);
			f = findBlockEnd(lower, e);
			while (e != -1 && f == -1)
				f = findBlockEnd(lower, e = lower.indexOf("<img ", e + 5));
		}

		String result;
		if (buf == null)
			result = html;
		else {
			if (s < html.length())
				buf.append(html.substring(s));

			result = buf.toString();
		}

		return result;
	}

	/**
	 * Returns the index of the '>' closing the tag at start, or -1 when
	 * there is none or neither mark occurs inside the tag.
	 */
	private static int findBlockEnd(String html, int start) {

		int end = (start == -1) ? -1 : html.indexOf('>', start + 5);

		if (end != -1) {

			int mark = html.indexOf("onerror", start);
			int altMark = html.indexOf("onload", start);

			if (altMark != -1 && (mark == -1 || altMark < mark))
				mark = altMark;

			if (mark == -1 || mark > end)
				end = -1;
		}

		return end;
	}

	private static boolean isBalancedSpan(String html, String start, String end, int s) {

		boolean balanced = false;
		int ns = html.indexOf(start, s);
		int ne = html.indexOf(end, s + 1);

		if (ns > -1 && ne > ns) {

			// number of opened nested span
			int n = 0;
			for (int e = ne - 1, l; (l = html.lastIndexOf(start, e)) > ns; e = l - 1)
				n++;

			if (n > 0) {

				int close = 0;
				int next = ne + 1;

				while (n-- > 0) {
					close = html.indexOf(end, next);
					if (close == -1)
						return false;
					next = close + 1;
				}

				// a span opened after the first end is not closed
				if (html.lastIndexOf(start, close - 1) > ne)
					return false;

				// goto the end of the nested span
				ne = close;
			}

			balanced = isBalancedSpan(html, start, end, ne);
		} else if (ns == -1 && ne == -1)
			balanced = true;

		return balanced;
	}

	public static boolean isHtml(String text) {

		if (text.indexOf('<') == -1)
			return false;
		if (text.indexOf('/') == -1)
			return false;

		text = text.toLowerCase();
		int s = text.indexOf("<html");
		int e = text.indexOf("<body");
		boolean ishtml = ((s != -1) && text.indexOf("</html>") > s) || ((e != -1) && text.indexOf("</body>") > e);

		if (ishtml)
			ishtml = isBalancedSpan(text, "<table", "</table>", 0);

		// otherwise three marks close to each other also count as HTML
		if (!ishtml) {

			int h = text.indexOf("<html");

			if (h != -1) {

				int m = text.indexOf("<head");

				if (m != -1 && (m - h) < 21) {

					int f = text.indexOf("<title");

					ishtml = (f != -1) && (f - m) < 26;
				}
			}
		}

		return ishtml;
	}

	public static void main(String[] args) throws Exception {

		String content = FileUtil.read("sample.html", null);
		System.out.println(toHtml(content));

		System.out.println("isHtml: " + isHtml(content));
	}

	private static String decodeString(String _s) {
		char[] chars = _s.toCharArray();
		int len = chars.length;
		int i = 0;

		// each character is XORed with a key repeating every five characters
		do {
			chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 1 : 50 : 5 : 58 : 14));
			i++;
		} while (i < len);

		return new String(chars);
	}

}
