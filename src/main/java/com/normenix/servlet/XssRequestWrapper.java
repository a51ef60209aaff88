/*
 * Overrides only getParameter: when the name is in XssFilter's screened set and a value exists,
 * the value goes through the filter's markup check, which may turn it into null, while other names
 * and accessors pass through unchanged.
 */
package com.normenix.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

class XssRequestWrapper extends HttpServletRequestWrapper {

    private final XssFilter filter;

    XssRequestWrapper(XssFilter filter, HttpServletRequest request) {
        super(request);
        this.filter = filter;
    }

    public String getParameter(String name) {
        String value = super.getParameter(name);
        if (name != null && value != null && XssFilter.getBlockedNames().contains(name)) {
            value = XssFilter.sanitize(filter, value);
        }
        return value;
    }

}
