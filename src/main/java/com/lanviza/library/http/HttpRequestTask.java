/*
 * Runs one HTTP request on a worker thread and reports progress to an optional HttpCallback. The
 * nested Builder turns a URL, method, headers and RequestParams into a task. It picks a
 * Content-Type, encodes the body as a URL-encoded form or as multipart data, and for GET appends
 * the parameters as a query string. run calls onStart and then executeWithRetry, which builds an
 * HttpConnection, fetches the response and routes it to onSuccess or onFailure, and then calls
 * onFinish. Failures other than an unresolved host go through RetryPolicy and end as a
 * ConnectException, which run reports with a null message.
 */
package com.lanviza.library.http;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import com.lanviza.Constants;
import com.lanviza.library.http.HttpConnection.HttpMethod;

public class HttpRequestTask implements Runnable {
    private final String url;
    private final byte[] body;
    private final int timeout;
    private final Map<String,String> headers;
    private final HttpCallback callback;
    private final HttpMethod method;
    /**
     * Counts failed attempts of this task; it is never reset and only rises within the retry loop.
     */
    private int retryCount;

    public HttpRequestTask(String url, HttpMethod method, Map<String,String> headers, byte[] body, int timeout, HttpCallback callback) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.timeout = timeout;
        this.callback = callback;
    }

    private void executeWithRetry() throws IOException {
        boolean shouldRetry = true;
        IOException cause = null;
        RetryPolicy retryPolicy = new RetryPolicy();
        while (shouldRetry) {
            try {
                performRequest();
                return;
            } catch (UnknownHostException e) {
                if (callback != null) {
                    callback.onFailure(e, "can't resolve host");
                }
                return;
            } catch (Throwable e) {
                cause = new IOException("Exception in URL Connection: " + e.getMessage());
                // An interruption gets the largest count, so the policy's limit check rejects it
                // at once; any other failure advances retryCount, to 1 on the first failure.
                int execCount = (e instanceof InterruptedException) ? Integer.MAX_VALUE : ++retryCount;
                // RetryPolicy returns false in every branch, so the loop ends after the first
                // failure and falls through to the ConnectException below.
                shouldRetry = retryPolicy.shouldRetry(cause, execCount);
            }
        }

        // The wrapped failure, whose message begins "Exception in URL Connection: ", becomes the
        // cause of the thrown ConnectException.
        ConnectException ex = new ConnectException();
        ex.initCause(cause);
        throw ex;
    }

    private void performRequest() throws Throwable {
        // A thread interrupted before the request starts returns quietly, so neither onSuccess nor
        // onFailure is called, only onStart and onFinish from run.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        HttpConnection conn = buildConnection();
        HttpResponse response = conn.getResponse();

        if (Thread.currentThread().isInterrupted()) {
            // Interruption during the request is raised as InterruptedException, so
            // executeWithRetry gives it the count that stops retrying.
            throw new InterruptedException("Thread being used for http request has been interrupted before request is made");
        }
        handleResponse(response);
    }

    private HttpConnection buildConnection() throws IOException {
        // Headers and timeout are applied before setMethod, because for POST and PUT setMethod
        // opens the output stream, after which the connection takes no more request properties.
        HttpConnection conn = new HttpConnection(url)
                .setUserAgent("LanviZa-Agent-20200809-bcca6ed")
                .setTimeout(timeout)
                .addHeaders(headers)
                .setMethod(method);

        if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            // GET and DELETE never send a body, even when Builder encoded one from the parameters.
            conn.writeBytes(body);
        }
        return conn;
    }

    private void handleResponse(HttpResponse response) {
        if (callback == null) {
            return;
        }

        try {
            // The body is read before the status is checked and is discarded for error statuses.
            String body = response.readBody();
            // Any status of 300 or more counts as failure, redirects included: 404 produces
            // "Received response code 404" as both the exception text and the message.
            if (response.getStatusCode() >= 300) {
                String errorMessage = "Received response code " + response.getStatusCode();
                callback.onFailure(new Exception(errorMessage), errorMessage);
            } else {
                callback.onSuccess(body);
            }
        } catch (IOException e) {
            callback.onFailure(e, "Failed to parse response");
        }
    }

    @Override
    public void run() {
        try {
            // Looper.prepare throws when the thread already has a Looper, as happens when a pooled
            // thread runs a second task; that exception is ignored.
            Looper.prepare();
        } catch (RuntimeException ignored) {}
        try {
            if (callback != null) {
                callback.onStart();
            }
            executeWithRetry();
            if (callback != null) {
                callback.onFinish();
            }
        } catch (IOException e) {
            if (callback != null) {
                // onFinish comes before onFailure here, while on the unknown-host path onFailure
                // comes before onFinish.
                callback.onFinish();
                callback.onFailure(e, null);
            }
        }
    }

    public static class Builder {
        private static final String BOUNDARY = "EZg2YAjpj1YPo2yp";

        /**
         * Headers persist across build calls, so a header added once is sent with every later task
         * from this builder.
         */
        private final HashMap<String, String> headers = new HashMap<>();
        private HttpMethod method = HttpMethod.GET;
        private int timeout = 10000;
        private String url;
        private HttpCallback callback;
        private RequestParams params;
        private byte[] body;
        private String contentType = null;

        private static byte[] encodeMultipart(Map<String, RequestParams.FileParam> files, Map<String, String> params, String boundary) throws IOException {
            MultipartEncoder encoder = new MultipartEncoder(boundary);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encoder.addField(entry.getKey(), entry.getValue());
            }
            // total is the index of the last entry, and curr advances even past entries with null
            // content, so isLast marks whatever is in the final map position: with three files
            // only the third, at index 2, is marked.
            int curr = 0, total = files.entrySet().size() - 1;
            for (Map.Entry<String, RequestParams.FileParam> entry : files.entrySet()) {
                RequestParams.FileParam param = entry.getValue();
                if (param.content != null) {
                    boolean isLast = curr == total;
                    if (param.contentType != null) {
                        encoder.addFile(entry.getKey(), param.getFileName(), param.content, param.contentType, isLast);
                    } else {
                        encoder.addFile(entry.getKey(), param.getFileName(), param.content, isLast);
                    }
                }
                curr++;
            }
            return encoder.toByteArray();
        }

        private static byte[] toFormBytes(Map<String, String> params) {
            String formString = toQueryString(params, HttpRequestTask.ENCODING);
            // An empty parameter map gives an empty string and therefore a null body rather than
            // an empty array.
            return TextUtils.isEmpty(formString) ? null : formString.getBytes();
        }

        private static String toQueryString(Map<String, String> params, String encoding) {
            StringBuilder result = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                String encodedName = urlEncode(param.getKey(), encoding);
                String value = param.getValue();
                // A null value is sent empty, so {q=null} becomes "q=". URLEncoder turns a space
                // into a plus, so "a b" becomes "a+b".
                String encodedValue = value != null ? urlEncode(value, encoding) : "";
                if (result.length() > 0) {
                    result.append(HttpRequestTask.PARAM_SEPARATOR);
                }
                result.append(encodedName);
                result.append(HttpRequestTask.KEY_VALUE_SEPARATOR);
                result.append(encodedValue);
            }
            return result.toString();
        }

        private static String urlEncode(String name, String encoding) {
            // A null encoding falls back to UTF-8; an unsupported one is rethrown as an unchecked
            // IllegalArgumentException.
            if (encoding == null) {
                encoding = ENCODING;
            }
            try {
                return URLEncoder.encode(name , encoding);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public HttpRequestTask build() {
            byte[] body = this.body;
            String contentType = this.contentType;
            StringBuilder encodedUrl = new StringBuilder(url);
            Map<String, RequestParams.FileParam> files = params == null ? Collections.<String, RequestParams.FileParam>emptyMap() : params.getFileParams();
            Map<String, String> params = this.params == null ? Collections.<String, String>emptyMap() : this.params.getStringParams();
            // A content type given through setBody keeps the caller's body as it is. Only when
            // none was given is the body derived from the parameters: a form body when there are
            // no files, and multipart otherwise.
            if (this.contentType == null) {
                if (files.isEmpty()) {
                    contentType = "application/x-www-form-urlencoded";
                    body = toFormBytes(params);
                } else {
                    contentType = "multipart/form-data; boundary=" + BOUNDARY;
                    try {
                        body = encodeMultipart(files, params, BOUNDARY);
                    } catch (IOException e) {
                        // On failure the body stays whatever setBody supplied, often null, while
                        // the multipart Content-Type is still set.
                        Log.e(Constants.TAG, "Failed to encode parameters using multipart", e);
                    }
                }
            }
            this.headers.put("Content-Type", contentType);
            // For GET the string parameters also go into the query string; the form body built
            // above is passed on but not sent, since buildConnection writes bodies only for POST
            // and PUT.
            if (method == HttpMethod.GET) {
                String query = toQueryString(params, ENCODING);
                if (!TextUtils.isEmpty(query)) {
                    encodedUrl.append("?").append(query);
                }
            }
            // Each task gets its own copy: the next build() changes the builder's headers while
            // this task may not have sent them yet.
            return new HttpRequestTask(encodedUrl.toString(), method, new HashMap<>(headers), body, timeout, callback);
        }

        public Builder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder addHeader(String name, String value) {
            this.headers.put(name, value);
            return this;
        }

        public Builder acceptGzip() {
            return addHeader("Accept-Encoding", "gzip");
        }

        public Builder setParams(RequestParams params) {
            this.params = params;
            return this;
        }

        public Builder setCallback(HttpCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setBody(String contentType, byte[] body) {
            this.body = body;
            this.contentType = contentType;
            return this;
        }
    }

    static class RetryPolicy {
        private final int maxRetries;

        private RetryPolicy() {
            // The only limit checked is the execution count: a count of 4 or more, or
            // Integer.MAX_VALUE for interruptions, fails the first test.
            this.maxRetries = 3;
        }

        public boolean shouldRetry(IOException e, int executionCount) {
            // Each call logs the exception as a warning before deciding.
            if (e == null) {
                throw new IllegalArgumentException("Exception parameter may not be null");
            } else {
                Log.w("retryRequest", "Exception", e);
                if (executionCount > this.maxRetries) {
                    return false;
                } else if (e instanceof InterruptedIOException) {
                    return false;
                } else if (e instanceof UnknownHostException) {
                    return false;
                } else if (e instanceof SSLHandshakeException) {
                    return false;
                } else {
                    return false;
                }
            }
        }
    }

    private static final String PARAM_SEPARATOR = "&";
    private static final String KEY_VALUE_SEPARATOR = "=";
    private static final String ENCODING = "UTF-8";
}
