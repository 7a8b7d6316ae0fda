/*
 * Wraps one HttpURLConnection opened from a URL, offers chainable setters for method, headers,
 * timeouts and body, and hands the connection to HttpResponse for reading. The order of calls
 * matters. Headers, user agent and timeout must be set before setMethod or connect, because for
 * POST and PUT configure fetches the output stream, which opens the connection. The write methods
 * all use the stream that configure obtains, so they work only after setMethod with POST or PUT.
 */
package com.lanviza.library.http;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpConnection {
    public enum HttpMethod {
        POST, PUT, DELETE, GET;

        /**
         * Looks up the exact constant name through Enum.valueOf, so "post" or an unknown name
         * throws IllegalArgumentException.
         */
        static public HttpMethod fromName(String name) {
            return Enum.valueOf(HttpMethod.class, name);
        }
    }

    private URL url;
    private HttpURLConnection connection;
    /**
     * Set only by configure for POST and PUT; it stays null for GET and DELETE.
     */
    private OutputStream outputStream;

    public HttpConnection(URL url) throws IOException {
        this.url = url;
        this.connection = (HttpURLConnection) this.url.openConnection();
    }

    public HttpConnection(String url) throws IOException {
        this(new URL(url));
    }

    private void configure(HttpMethod method) throws IOException {
        this.connection.setDoInput(true);
        this.connection.setRequestMethod(method.name());

        try {
            // If constructing the TLS factory throws either checked exception, the catch below
            // installs the platform default factory instead, so HTTPS still gets a factory; plain
            // HTTP skips both branches.
            if (this.connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) this.connection).setSSLSocketFactory(new TLSSocketFactory());
            }
        } catch (NoSuchAlgorithmException|KeyManagementException e) {
            if (this.connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) this.connection).setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            }
        }

        if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            this.connection.setDoOutput(true);
            // Fetching the output stream opens the connection, after which request properties can
            // no longer be changed.
            this.outputStream = this.connection.getOutputStream();
        }
    }

    public HttpConnection connect() throws IOException {
        configure(HttpMethod.GET);
        return this;
    }

    public HttpConnection setMethod(HttpMethod method) throws IOException {
        configure(method);
        return this;
    }

    public HttpConnection addHeaders(String ... headers) {
        for (String header : headers) {
            // Splits on every colon and uses only the first two pieces, and the value keeps its
            // leading space: "Accept: text/html" gives key "Accept" and value " text/html". A
            // header with no colon leaves one piece and throws ArrayIndexOutOfBoundsException.
            String[] keyValue = header.split("[:]");
            this.connection.setRequestProperty(keyValue[0], keyValue[1]);
        }
        return this;
    }

    public HttpConnection addHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            this.connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return this;
    }

    public HttpConnection setUserAgent(String userAgent) {
        this.connection.setRequestProperty("User-Agent", userAgent);
        return this;
    }

    /**
     * The same number of milliseconds limits both connecting and each read; zero means no limit
     * for HttpURLConnection.
     */
    public HttpConnection setTimeout(int timeout) {
        this.connection.setConnectTimeout(timeout);
        this.connection.setReadTimeout(timeout);
        return this;
    }

    public HttpConnection writeBody(String postData) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(this.outputStream, "UTF-8"));
        writer.write(postData);
        // Closing the writer also closes the request output stream, so one writeBody or writeForm
        // call fits per connection.
        writer.close();
        return this;
    }

    public HttpConnection writeForm(HashMap<String,String> values) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,String> entry : values.entrySet()) {
            // Keys and values are joined as given, without URL encoding, in the HashMap's
            // iteration order, so {a=1, b=2} may give "a=1&b=2" or "b=2&a=1".
            sb.append(
                    (sb.length() > 0 ? "&" : "") + entry.getKey() + "=" + entry.getValue()
            );
        }
        writeBody(sb.toString());
        return this;
    }

    public HttpConnection writeBytes(byte[] body) throws IOException {
        if (body != null) {
            // Unlike writeBody this leaves the stream open; a null body writes nothing.
            this.outputStream.write(body);
        }
        return  this;
    }

    public HttpResponse getResponse() {
        return HttpResponse.fromConnection(this.connection);
    }
}
