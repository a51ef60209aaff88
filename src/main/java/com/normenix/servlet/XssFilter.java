/*
 * Wraps every request passing through the chain in an XssRequestWrapper so that single-value
 * lookups of a fixed set of parameter names are screened for markup characters. The wrapper reads
 * the name set through getBlockedNames and calls rejectMarkup through the static sanitize bridge,
 * passing this filter instance. A screened value holding a forbidden character becomes null, so
 * downstream code sees it as absent.
 */
package com.normenix.servlet;

import java.io.IOException;
import java.util.HashSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * An input filter to prevent cross-site scripting (XSS)
 * by checking for presence of special HTML/script tag characters.
 */
public class XssFilter implements Filter {

    /**
     * Exact, case-sensitive names whose values are screened; filled once in the static initializer
     * and read by the wrapper on each getParameter call.
     */
    private static HashSet blockedNames = new HashSet(8);

    static {
        blockedNames.add("project");
        blockedNames.add("form");
        blockedNames.add("issue");
        blockedNames.add("id");
        blockedNames.add("token");
        blockedNames.add("language");
        blockedNames.add("msg");
        blockedNames.add("page");
        blockedNames.add("sort");
    }

    public void init(FilterConfig config) throws ServletException {
    }

    public void destroy() {
    }

    /**
     * The value is returned unchanged unless it contains an angle bracket, double quote or single
     * quote, in which case the whole value is dropped rather than escaped; for example a<b yields
     * null.
     */
    private String rejectMarkup(String value) {
        if (value.indexOf('<') != -1) {
            return null;
        }
        if (value.indexOf('>') != -1) {
            return null;
        }
        if (value.indexOf('"') != -1) {
            return null;
        }
        if (value.indexOf('\'') != -1) {
            return null;
        }
        return value;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The cast assumes an HTTP request; any other ServletRequest type fails with
        // ClassCastException.
        chain.doFilter(new XssRequestWrapper(this, (HttpServletRequest) request), response);
    }

    static HashSet getBlockedNames() {
        return blockedNames;
    }

    static String sanitize(XssFilter outer, String value) {
        return outer.rejectMarkup(value);
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
