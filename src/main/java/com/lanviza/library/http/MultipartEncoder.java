/*
 * Builds a multipart/form-data body in memory: each addField or addFile call appends one part in
 * call order, and toByteArray returns the bytes written so far, which end with the closing
 * boundary only once a part was added with isLast true.
 */
package com.lanviza.library.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes multipart/form-data: fields first, then files; the closing boundary follows the file
 * marked last.
 */
public class MultipartEncoder {
    private static final String CRLF = "\r\n";
    private final String boundary;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public MultipartEncoder(String boundary) {
        this.boundary = boundary;
    }

    public void addField(String name, String value) throws IOException {
        // With boundary X, addField("a", "1") writes --X, the disposition and text type headers, a
        // blank line, then 1 and a CRLF; a null value gives an empty part body.
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
                + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
                + (value == null ? "" : value) + CRLF);
    }

    public void addFile(String name, String fileName, InputStream content, boolean isLast) throws IOException {
        addFile(name, fileName, content, "application/octet-stream", isLast);
    }

    public void addFile(String name, String fileName, InputStream content, String contentType, boolean isLast) throws IOException {
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: " + contentType + CRLF + CRLF);
        // A stream that can be reset is left at its start, so the same params can be sent again.
        if (content.markSupported()) {
            // A read limit of Integer.MAX_VALUE keeps the mark valid however long the stream is.
            content.mark(Integer.MAX_VALUE);
        }
        byte[] buffer = new byte[4096];
        for (int n; (n = content.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        if (content.markSupported()) {
            content.reset();
        } else {
            // A stream without mark support cannot be read again, so it is closed here once
            // copied.
            content.close();
        }
        write(CRLF);
        if (isLast) {
            // Two dashes after the boundary end the whole body.
            write("--" + boundary + "--" + CRLF);
        }
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
