/*
 * Holds the field name, file name and raw bytes of one uploaded part, together with the
 * MultipartRequest it came from, all set by the constructor.
 */
package com.normenix.servlet;

/**
 * Data of one uploaded file of a MultipartRequest.
 */
class UploadedFile {
    String fieldName;
    String fileName;
    byte[] content;
    private final MultipartRequest request;

    UploadedFile(MultipartRequest request, String fileName, String fieldName, byte[] content) {
        this.request = request;
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.content = content;
    }

}
