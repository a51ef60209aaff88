/*
 * Runs an embedded Jetty server on a free port, with a given filter mapped to every path in front
 * of EchoServlet. A test sends a request to url and reads back, one line each, what the filter
 * handed on. The constructor starts the server and fixes url from the bound port; stop shuts the
 * server down.
 */
package com.normenix.servlet;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * One filter in front of a servlet that answers, one line each, the request encoding and
 * the parameters "project" and "text" as it receives them.
 */
class FilterHarness {

    /**
     * A missing encoding or parameter prints as the text null, since the values are joined by
     * string concatenation.
     */
    static class EchoServlet extends HttpServlet {
        protected void service(HttpServletRequest request, HttpServletResponse response)
                throws IOException {
            response.setContentType("text/plain; charset=UTF-8");
            response.getWriter().print(request.getCharacterEncoding() + "\n"
                    + request.getParameter("project") + "\n" + request.getParameter("text"));
        }
    }

    /**
     * Port 0 asks the system for any free port; the one actually bound is only known after start.
     */
    final Server server = new Server(0);
    final String url;

    FilterHarness(Filter filter) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addFilter(new org.eclipse.jetty.servlet.FilterHolder(filter), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new EchoServlet()), "/echo");
        server.setHandler(context);
        server.start();
        // Read from the first connector after start, because only then does it hold the chosen
        // port.
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/echo";
    }

    void stop() throws Exception {
        server.stop();
    }
}
