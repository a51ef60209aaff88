/*
 * Manages the attachments of an issue form kept in the session. A multipart request adds one
 * uploaded "file" part. Any other request uses the "action" parameter to delete, confirm or cancel
 * attachments. The caller must be a person allowed to save the form. Uploads are checked against
 * the maximum heap size and passed to the virus scanner when one is configured. Each branch that
 * writes a response ends in a redirect, either back to attach.jsp with an optional encoded message
 * or to the new or edit issue page.
 */
package com.normenix.servlet;

import com.normenix.bean.Attachment;
import com.normenix.bean.File;
import com.normenix.bean.IssueForm;
import com.normenix.bean.Person;
import com.normenix.service.antivirus.VirusScan;
import com.normenix.service.antivirus.VirusScanException;
import com.normenix.service.antivirus.VirusScanManager;
import com.normenix.util.MemoryCounter;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UploadServlet extends BaseServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// getSession(false) never creates a session; a null person ends processing here with no
		// further output from this method.
		HttpSession session = request.getSession(false);
		Person person = getPerson(session, request, response);
		if (null == person)
			return;
		String issue_form_id = request.getParameter("form");

		if (issue_form_id != null) {
			String lang = SessionUtil.getLanguage(session);
			IssueForm issueForm = SessionUtil.getIssueForm(session,
					issue_form_id);
			// Requiring the stored id to equal the parameter sends any lookup that returns another
			// form to the logging branch below.
			if (issueForm != null
					&& issue_form_id.equals(issueForm.getId())) {
				String s = getContextPath(request);
				// buf is the base redirect back to attach.jsp; message outcomes append "&" and the
				// encoded text.
				StringBuffer buf = new StringBuffer(s).append(
						"/attach.jsp?form=").append(
						issue_form_id);
				if (person.saveAllowed(issueForm)) {
					Attachment attachment = issueForm.getAttachment();
					
					if (MultipartRequest.isMultipartRequest(request)) {
            long maxMemory = MemoryCounter.getHeapMaxSize();
						// Rejects the upload before parsing when the declared body or the current
						// attachment total exceeds the maximum heap. For example, with a 256 MB
						// maximum a 300 MB request is redirected with its length, the maximum and
						// the three MemoryCounter figures.
						if (request.getContentLength() > maxMemory
								|| (attachment != null && attachment.getSize() > maxMemory)) {
							long[] status = MemoryCounter.getMemory();
							String result = new StringBuffer("Error: ")
									.append(MessageCode.get("upload.memory",
											lang)).append(request.getContentLength()).append('/')
									.append(maxMemory).append('/').append(
											status[0]).append('/').append(
											status[1]).append('/').append(
											status[2]).toString();
							response.sendRedirect(buf.append("&").append(
									encode(request, result)).toString());
							return;
						}
						MultipartRequest mrequest = null;
						String msg = null;
						String filename;
						try {
							String charset = request.getCharacterEncoding();
							int max = getMaxPostSize();
							// A limit of -1 or more uses the size-limited constructor; anything
							// below -1 uses the charset-only one.
							if (max >= -1)
								mrequest = new MultipartRequest(request, max,
										charset);
							else
								mrequest = new MultipartRequest(request, charset);
						} catch (IOException e) {
						  Log.error(e);
              msg = e.getMessage();
							if (null == msg)
								msg = new StringBuffer().append(MessageCode
										.get("upload.failed", lang))
										.append(" ")
										.append(MessageCode.get("upload.retry", lang))
										.toString();
							else
								msg = new StringBuffer().append(MessageCode
										.get("upload.failed", lang))
										.append(" ").append(msg).toString();
							response.sendRedirect(buf.append("&")
									.append(encode(request, msg)).toString());
							return;
						}
						// Without a "file" part, msg stays null and the plain attach URL is used.
						if (mrequest.fileExists("file")) {
							filename = mrequest.getFilename("file");
							byte[] data = mrequest
									.getFileContent("file");
							String contentType;
							if (data != null) {

								/* Antivirus scan attachment */
								VirusScan scanner = VirusScanManager
										.getInstance();
								if (scanner != null)
									try {
										// A scan exception returns before the file is built, so
										// flagged data is never added to the attachment.
										scanner.scan(data, filename);
									} catch (VirusScanException ex) {
								    Log.error(ex);
										msg = MessageCode.get(
												"upload.virus",
												lang);
										response.sendRedirect(buf.append(
												"&").append(
												encode(request, msg))
												.toString());
										return;
									}

								contentType = mrequest.getFileContentType("file");
                if (contentType != null) {
                  contentType = contentType.trim();
                }
                File file = new File(filename.trim(),
										contentType, data);
								// The attachment is created on first upload and stored on the
								// form, so later requests in the session see the same object.
								if (null == attachment) {
									attachment = new Attachment();
									issueForm.setAttachment(attachment);
								}
								attachment.add(file);
								// The file stays attached even when the total now exceeds the heap
								// maximum; only a warning is added to the redirect.
								if (attachment.getSize() > maxMemory) {
									msg = MessageCode.get(
											"upload.too.large",
											lang);
								}
							} else {
							  // Null content yields the "upload.empty" message with the filename
							  // substituted.
							  msg = StringUtil.replace(MessageCode.get(
										"upload.empty",
										lang), filename);
							}
						}

						if (null == msg) {
							response.sendRedirect(buf.toString());
						} else
							response.sendRedirect(buf.append("&")
									.append(encode(request, msg)).toString());
						return;
					}

					StringBuffer issueBuf = new StringBuffer(s);
					String projectId = issueForm
							.getProjectId();
					int issueId = issueForm.getIssueId();
					// An issue id of 0 means a new issue, so newissue.jsp is used; otherwise
					// editissue.jsp also gets the issue id.
					if (issueId == 0)
						issueBuf.append("/newissue.jsp").append('?').append("project")
								.append('=').append(projectId).append('&')
								.append("form").append('=').append(
										issue_form_id);
					else
						issueBuf.append("/editissue.jsp").append('?').append("project")
								.append('=').append(projectId).append('&')
								.append("form").append('=').append(issue_form_id)
								.append('&').append("issue").append('=').append(issueId);
					String issueUrl = issueBuf.append(
							"&return=true").toString();
					String action = request
							.getParameter("action");
					// Each "name" value is removed from the attachment, and the result is always a
					// redirect back to the attach page.
					if ("delete".equalsIgnoreCase(action)) {
						if (attachment != null) {
							String[] del = request
									.getParameterValues("name");
							if (del != null) {
								for (int i = 0; i < del.length; i++) {
									attachment.remove(del[i]);
								}
								response.sendRedirect(buf.toString());
								return;
							}
						}
						response.sendRedirect(buf.toString());
						return;
					}
					// Both "ok" and "cancel" return to the issue page, applying the matching
					// attachment call only when an attachment exists.
					if ("ok".equalsIgnoreCase(action)) {
						if (attachment != null) {
              attachment.ok();
            }
            response.sendRedirect(issueUrl);
						return;
					}
					if ("cancel".equalsIgnoreCase(action)) {
						if (attachment != null) {
              attachment.cancel();
            }
            response.sendRedirect(issueUrl);
						return;
					}
					// A missing or unrecognised action redirects back with "param.missing" naming
					// the "action" parameter.
					String msg = StringUtil.replace(MessageCode.get("param.missing", lang),
							"action");
					response.sendRedirect(buf.append("&").append(
							encode(request, msg)).toString());
					return;
				}
				String msg = MessageCode.get("upload.denied", lang);
				response.sendRedirect(buf.append("&")
            .append(encode(request, msg))
            .toString());
				return;
			} else {
        // The unknown or mismatched form is logged with both ids, and nothing is written to the
        // response.
        Log.error(new StringBuffer()
				    .append(MessageCode.get("form.unknown", lang))
            .append(": ").append(issue_form_id).append(" / ")
						.append(null == issueForm ? null : issueForm.getId())
						.toString());
			}
			return;
		}
		// Without a "form" parameter the caller is sent to reLogin.
		reLogin(request, response, "No form to upload a file into");
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST, which multipart uploads arrive by, shares all of the GET handling.
		doGet(request, response);
	}

	// Reveals text that is stored in scrambled form
	private static String decode(String s) {
		// Each character is XORed with a key that cycles through five values by position, so
		// applying the same pass twice restores the input; the loop body runs before its length
		// check, so the string must be non-empty.
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 69;
				break;
			case 1:
				key = 44;
				break;
			case 2:
				key = 56;
				break;
			case 3:
				key = 19;
				break;
			default:
				key = 22;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}

}
