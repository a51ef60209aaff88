/*
 * Parses a multipart/form-data request once, in the constructor, and keeps each uploaded file's
 * name and bytes and its content type in two maps keyed by form field name; every getter only
 * reads those maps. Plain form fields and file inputs sent without a file name are dropped, so
 * fileExists answers false for them. When one field name carries several files, the last one
 * parsed overwrites the others in both maps.
 */
package com.normenix.servlet;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import javax.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A multipart/form-data request: the files it uploads, by the name of their
 * form field. The parsing is Commons FileUpload's.
 */
public class MultipartRequest {
    private final Map files = new HashMap();
    private final Map contentTypes = new HashMap();

    public static boolean isMultipartRequest(HttpServletRequest request) {
        return ServletFileUpload.isMultipartContent(request);
    }

    public MultipartRequest(HttpServletRequest request, String charset) throws IOException {
        this(request, -1, charset);
    }

    /** @param maxSize the largest request in bytes, -1 for no limit */
    public MultipartRequest(HttpServletRequest request, int maxSize, String charset) throws IOException {
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        // FileUpload treats -1 as no limit; a larger request makes parseRequest throw a
        // FileUploadException, which leaves the constructor as an IOException.
        upload.setSizeMax(maxSize);
        // The charset decodes the part headers, and so the file names; null keeps FileUpload's own
        // choice.
        if (charset != null)
            upload.setHeaderEncoding(charset);
        try {
            for (Iterator it = upload.parseRequest(request).iterator(); it.hasNext();) {
                FileItem item = (FileItem) it.next();
                if (!item.isFormField() && item.getName() != null && item.getName().length() > 0) {
                    // item.get() reads the whole file into memory, even when DiskFileItemFactory
                    // kept it in a temporary file.
                    files.put(item.getFieldName(), new UploadedFile(this, item.getName(), item.getFieldName(), item.get()));
                    contentTypes.put(item.getFieldName(), item.getContentType());
                }
            }
        } catch (FileUploadException e) {
            // Wrapping keeps the constructor's IOException contract and carries the FileUpload
            // cause along.
            throw new IOException(e.getMessage(), e);
        }
    }

    public boolean fileExists(String fieldName) {
        return files.containsKey(fieldName);
    }

    public String getFilename(String fieldName) {
        UploadedFile file = (UploadedFile) files.get(fieldName);
        return file != null ? file.fileName : null;
    }

    public byte[] getFileContent(String fieldName) {
        UploadedFile file = (UploadedFile) files.get(fieldName);
        // Null when no file was uploaded under that field.
        return file != null ? file.content : null;
    }

    public String getFileContentType(String fieldName) {
        // The type as the browser sent it; null if the part gave none or the field had no file.
        return (String) contentTypes.get(fieldName);
    }
}
