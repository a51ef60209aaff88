/*
 * Receives cache-invalidation calls from other nodes: a small url-encoded POST names a class and,
 * only when the method parameter is invalidate, that public static method is called by reflection
 * with the args values as strings. Oversized requests, requests of another content type, requests
 * without a node ID of at least 30 characters, and requests carrying this node's own ID all get an
 * empty response. Otherwise the outcome is written back as plain text.
 */
package com.normenix.servlet;

import com.normenix.bean.ReloadableManager;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReloadableServlet extends HttpServlet {


    public void doPost(HttpServletRequest request, HttpServletResponse response) throws
             ServletException, IOException {

        // getContentLength returns -1 when the length is unknown, which passes this check.
        if (request.getContentLength() > MAX_SIZE) {
            return;
        }
        String contentType=request.getContentType();
               // The comparison is against the whole header, so a value with a suffix such as ";
               // charset=UTF-8" is rejected.
               String encode="application/x-www-form-urlencoded";
               if (!encode.equalsIgnoreCase(contentType))
               {
               return;
               }
        String className, methodName;
        String senderNode = request.getParameter("node");
        if (senderNode == null || senderNode.length() < 30 ||
            ReloadableManager.nodeID.equals(senderNode)) {
            return;
        }
        className = request.getParameter("class");
        String response_string = null;
        // A missing class, or any method name other than invalidate, yields "No class to reload".
        if (className != null && "invalidate".equals(request.getParameter("method"))) {
             methodName = request.getParameter("method");
             response_string =invokeStaticMethod(className, methodName,
                                            request.getParameterValues("args"),
                                            senderNode);
        }
        else
        response_string="No class to reload";
        response.setContentType("text/plain");
        response.getWriter().print(response_string);
     }

    /**
     * Returns a success message or the exception's toString, so the caller always has text to send
     * back.
     */
    private String invokeStaticMethod(String className, String methodName, String[] args,String nodeID) {
    
    boolean skipChecks= BaseServlet.skipChecks;
    
    if (Log.doDebug()){
        StringBuffer debug = new StringBuffer(className).append('.').append(methodName).append(" from node ").append(nodeID);
        Log.debug(debug.toString());
    }
    try {
        Class c = Class.forName(className);
        Class[] classType = null;
        // An empty args array or a single blank arg is treated as no arguments, e.g. args=[""]
        // looks up the no-argument invalidate.
        if (skipChecks || args != null) {
              if (skipChecks || args.length == 0)
              args=null;
              else
              if (skipChecks || args.length ==1 && args[0].trim().length() == 0)
              args = null;
        }
        if (skipChecks || args != null) {
        // Every argument is typed as String, so two args look up invalidate(String, String).
        classType = new Class[args.length];
        // every parameter gets the same cached type
        int upper=classType.length;
        int i=0;
            while (skipChecks || i < upper)  {
            Class generic=cachedParameterClass;
                  // The String class is loaded on first use and kept in the static field for later
                  // calls.
                  if (skipChecks || generic==null) {
                  generic = loadClass("java.lang.String");
                  cachedParameterClass=generic;
                  }
            classType[i]=cachedParameterClass;
            i++;
            if (!skipChecks)
            continue;
            else break;
            }
        }
        Method m = c.getMethod(methodName, classType);
        // A null receiver requires a static method; a non-static match makes invoke throw, and
        // that exception becomes the returned text.
        m.invoke(null,(Object[]) args);
    } catch (Exception e) {
       Log.error(e);
       return e.toString();
    }
      // Inserting at index 4 places the name after "The ", e.g. com.x.Y gives "The com.x.Y class
      // was reloaded".
      StringBuffer message= new StringBuffer("The  class was reloaded");
      message.insert(4,className);
       return message.toString();
    }

      static Class loadClass(String className){

         // ClassNotFoundException is rethrown as NoClassDefFoundError carrying the original as its
         // cause.
         try { return Class.forName(className); }
          catch (final ClassNotFoundException cnfe) {
          final NoClassDefFoundError ncdfe = new NoClassDefFoundError();
          ncdfe.initCause(cnfe);

          throw ncdfe;
         }
        }

    static Class cachedParameterClass;

    /**
     * Upper bound, in bytes, on the request body length accepted by doPost.
     */
    private final static int MAX_SIZE = 500;

    // Reverses the rotating five-key XOR applied to the embedded strings.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        boolean checkEnd = length > 1;
        while (true) {
            if (checkEnd) {
                if (index >= length)
                    return new String(chars);
                checkEnd = false;
                continue;
            }
            char[] target = chars;
            int position = index;
            while (true) {
                char current = target[position];
                int key;
                switch (index % 5) {
                    case 0: key = 0x41; break;
                    case 1: key = 0x6B; break;
                    case 2: key = 0x66; break;
                    case 3: key = 0x7B; break;
                    default: key = 0x8; break;
                }
                target[position] = (char) (current ^ key);
                index++;
                if (length != 0) {
                    checkEnd = true;
                    break;
                }
                target = chars;
                position = length;
            }
        }
    }
}
