/*
 * Accepts a POSTed screen capture body and attaches it as a file to an issue form held in the
 * user's session, replying in plain text only when there is a message to show. init builds the
 * reply content type once from Env's charset. doPost resolves the session, falling back to a
 * lookup by the "form" header when the request carries none, then checks the person and token,
 * checks the form and the save permission, reads the whole body into memory, and stores it under a
 * unique name derived from the request content type through extractSubtype. A normal successful
 * save writes no body.
 */
package com.normenix.servlet;

import com.normenix.bean.Attachment;
import com.normenix.bean.File;
import com.normenix.bean.IssueForm;
import com.normenix.bean.Person;
import com.normenix.util.Env;
import com.normenix.util.MessageCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ScreenCaptureServlet extends BaseServlet
{
  /**
   * Built once in init and reused for every reply: "text/plain", plus "; charset=" and Env's
   * charset when one is set.
   */
  private String responseContentType;

  public void init(ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);
    String ec = Env.getCharset();
    StringBuffer respContentType = new StringBuffer("text/plain");
    if (ec != null) {
      respContentType.append("; charset=").append(ec);
    }

    this.responseContentType = respContentType.toString();
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    boolean chk = BaseServlet.skipChecks;
    String message = null;
    String idTerm = request.getHeader("form");
    String tokenTerm = request.getHeader("token");
    HttpSession session = request.getSession(false);

    // With no current session, a session is looked up by form id only when both the "form" and
    // "token" headers are present (or skipChecks is set), so a client that does not send the
    // session cookie can still reach the form's session.
    if (session == null && (chk || idTerm != null)) {
      if (chk || tokenTerm != null) {
        session = SessionUtil.getLastSessionWithFormId(idTerm);
      }
    }

    Person p = getPerson(session, request, null);
    // Both the person and the token must pass; otherwise the generic expired-or-invalid text is
    // returned.
    if (p != null && SessionUtil.validToken(session, tokenTerm)) {
      // With skipChecks set, the form id is echoed back and nothing is stored.
      if (chk) {
        message = idTerm;
      }
      else if (idTerm != null) {
        IssueForm form = SessionUtil.getIssueForm(session, idTerm);
        String locale = SessionUtil.getLanguage(session);
        if (form != null) {
          // The form stored under idTerm must report that same id; a mismatch is answered like a
          // missing form.
          if (!idTerm.equals(form.getId())) {
            message = MessageCode.get("form.unknown", locale);
          }
          else if (!p.saveAllowed(form)) {
            message = MessageCode.get("upload.denied", locale);
          }
          else {
            ServletInputStream sis = request.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int len = -1;
            // readLine fills at most 1024 bytes per call and keeps line terminators, so appending
            // the chunks reproduces the body exactly; the whole body is held in memory.
            while ((len = sis.readLine(buffer, 0, buffer.length)) != -1) {
              baos.write(buffer, 0, len);
              baos.flush();
            }
            buffer = baos.toByteArray();
            baos.close();
            // An empty body stores nothing and answers "capture.empty".
            if (buffer.length > 0) {
              Attachment atch = form.getAttachment();
              // The form's attachment container is created on the first capture.
              if (atch == null) {
                atch = new Attachment();
                form.setAttachment(atch);
              }
              String ct = request.getContentType();
              // The candidate name is "capture." plus the subtype, e.g. "image/png" gives
              // "capture.png", and is passed through getUniqueFileName before the file is added.
              String fn = atch.getUniqueFileName(new StringBuffer()
                  .append("capture.")
                  .append(extractSubtype(ct)).toString());
              atch.add(new File(fn, ct, buffer));
              // Only under skipChecks does a successful save produce a message; otherwise message
              // stays null.
              if (chk) message = MessageCode.get("capture.saved", locale);
            }
            else {
              message = MessageCode.get("capture.empty", locale);
            }
          }
        }
        else {
          message = MessageCode.get("form.unknown", locale);
        }
      }
      else {
        message = "No form to attach the screen capture to.";
      }
    }
    else {
      message = "Your session has expired or the request is invalid.";
    }

    // A null message leaves the response body empty.
    if (message != null) {
      response.setContentType(this.responseContentType);
      PrintWriter w = response.getWriter();
      w.print(message);
    }
  }

  /**
   * Returns the text after the first '/', e.g. "image/jpeg" gives "jpeg"; parameters are kept, so
   * "image/png;x=1" gives "png;x=1". Text without a slash is returned whole, and null gives "png".
   */
  private String extractSubtype(String cType) {
    String sType = null;
    if (cType == null) {
      sType = "png";
    }
    else {
      int index = cType.indexOf('/');
      if (index != -1)
        ++index;
      else
        index = 0;
      sType = cType.substring(index);
    }
    return sType;
  }

  // Decodes an XOR-obfuscated string literal; the key cycles through five values.
  private static String decryptString(String str) {
    char[] chars = str.toCharArray();
    int length = chars.length;

    for (int i = (length > 1) ? 0 : ((length = 1) - length); ; ++i) {
      if (i >= length)
        return new String(chars);
      int key;
      switch (i % 5) {
        case 0:
          key = 65;
          break;
        case 1:
          key = 16;
          break;
        case 2:
          key = 27;
          break;
        case 3:
          key = 104;
          break;
        default:
          key = 6;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
  }
}
