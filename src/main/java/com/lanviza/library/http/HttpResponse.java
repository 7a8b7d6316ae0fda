/*
 * Wraps a connection whose request has been made and reads its status and body; readBody picks the
 * stream by status, unpacks gzip and decodes the bytes as UTF-8 text.
 */
package com.lanviza.library.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

/**
 * The status and body of a finished connection; a gzip body is unpacked.
 */
public class HttpResponse {
    private final HttpURLConnection connection;

    private HttpResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    public static HttpResponse fromConnection(HttpURLConnection connection) {
        return new HttpResponse(connection);
    }

    public int getStatusCode() throws IOException {
        return connection.getResponseCode();
    }

    /**
     * Statuses of 400 and more have their body in the error stream.
     */
    public String readBody() throws IOException {
        // A status such as 404 reads getErrorStream, which can be null when there is no body, and
        // 200 reads getInputStream.
        InputStream in = getStatusCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            in = new GZIPInputStream(in);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoding runs only after every chunk is read, so a multi-byte character split across
            // two 4096-byte reads stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
