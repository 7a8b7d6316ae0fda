/*
 * Holds the text fields and file streams of one request in two insertion-ordered maps, which
 * callers read back through the getters to build the body.
 */
package com.lanviza.library.http;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text fields and file streams of one request, in the order they were put.
 */
public class RequestParams {
    private final Map<String, String> stringParams = new LinkedHashMap<>();
    private final Map<String, FileParam> fileParams = new LinkedHashMap<>();

    public RequestParams() {
    }

    public RequestParams(Map<String, String> params) {
        // Copies the entries, so later changes to the passed map do not reach these params.
        stringParams.putAll(params);
    }

    public void put(String key, String value) {
        stringParams.put(key, value);
    }

    public void add(String key, String value) {
        // Replaces an earlier value of the same key rather than adding a second one; a reused key
        // keeps its first position.
        put(key, value);
    }

    public void putStream(String key, InputStream stream) {
        // The key doubles as the file name, and the content type is left null.
        fileParams.put(key, new FileParam(stream, key, null));
    }

    public Map<String, String> getStringParams() {
        return stringParams;
    }

    public Map<String, FileParam> getFileParams() {
        return fileParams;
    }

    public static class FileParam {
        public final InputStream content;
        public final String fileName;
        public final String contentType;

        public FileParam(InputStream content, String fileName, String contentType) {
            this.content = content;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
