package com.lanviza.network.client;

import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.RequestManager;
import com.lanviza.library.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One client of the backend at the URL it was given. Calls share one RequestManager, whose builder
 * must not be used by two calls at once, so they are synchronized; each request keeps the headers
 * it was built with, so requests may run at the same time. A call made on the main thread
 * hears its callback on the main thread (tests under Robolectric idle the main looper while they
 * wait); a call from another thread hears it on the request's thread.
 */
public class NetworkClient {
    private final String endpoint;
    /**
     * The single RequestManager shared by every call; see the class comment on why the calls are
     * synchronized.
     */
    private final RequestManager requests = new RequestManager();

    /**
     * Where this session's data goes when the backend named a collector; events, frames, view nodes
     * and screenshots go to the endpoint while it is null.
     */
    public String collectorUrl;

    public NetworkClient(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Asks the backend for a session: POST /session with the app token in "token". The reply is
     * JSON: "sessionToken", "sessionUrl", "identifier", "timestamp" (the backend's clock in ms),
     * optional "collector" (a URL for collectorUrl), and optional "update", an update offer object
     * for UpdateManager.parseUpdate.
     */
    public synchronized void startSession(RequestParams params, HttpCallback callback) {
        requests.post(endpoint + "/session", params, callback);
    }

    public synchronized void sendFeedback(RequestParams params, HttpCallback callback) {
        requests.post(endpoint + "/feedback", params, callback);
    }

    public synchronized void sendSessionFeedback(RequestParams params, HttpCallback callback) {
        requests.post(endpoint + "/session/feedback", params, callback);
    }

    /**
     * Sends a batch of events of the session to its collector, or the endpoint without one.
     */
    public void send(String version, String token, String json, HttpCallback callback) {
        // The collector is picked when this is called; a later change to collectorUrl does not
        // affect it.
        send(version, token, dataUrl(), json, callback);
    }

    /**
     * Sends a saved batch of events to the collector that was named when it was saved.
     */
    public synchronized void send(String version, String token, String collector, String json, HttpCallback callback) {
        RequestParams params = new RequestParams();
        params.put("sessionToken", token);
        params.put("version", version);
        params.put("events", json);
        // Base URLs and paths are joined by plain concatenation, so collector must be a base URL.
        requests.post(collector + "/events", params, callback);
    }

    public synchronized void sendViewNode(String version, String token, String json, HttpCallback callback) {
        RequestParams params = new RequestParams();
        params.put("sessionToken", token);
        params.put("version", version);
        params.put("viewNode", json);
        requests.post(dataUrl() + "/viewnode", params, callback);
    }

    /**
     * Uploads one JPEG frame as the body; its fields (sessionToken, seq, ...) go in the query.
     */
    public synchronized void sendPlain(Map<String, String> params, byte[] jpeg, HttpCallback callback) {
        // For example {sessionToken=a b, seq=3} gives "sessionToken=a+b&seq=3". Keys follow the
        // map's iteration order.
        requests.upload(null, dataUrl() + "/frame?" + toQuery(params), jpeg, "image/jpeg", callback);
    }

    public synchronized void sendEncrypted(Map<String, String> params, byte[] encrypted, HttpCallback callback) {
        // The same as sendPlain, but the body is sent as application/octet-stream.
        requests.upload(null, dataUrl() + "/frame?" + toQuery(params), encrypted, "application/octet-stream", callback);
    }

    /**
     * Uploads a saved last screenshot with its fields as a multipart form.
     */
    public synchronized void uploadScreenshot(Map<String, String> params, byte[] screenshot, HttpCallback callback) {
        RequestParams request = new RequestParams(params);
        // The part's file name is also "screenshot". A ByteArrayInputStream supports mark, so the
        // encoder resets it and the request can be encoded again.
        request.putStream("screenshot", new ByteArrayInputStream(screenshot));
        requests.post(dataUrl() + "/screenshot", request, callback);
    }

    /**
     * Sends a crash report of a session.
     */
    public synchronized void sendReport(String data, String sessionToken, HttpCallback callback) {
        RequestParams params = new RequestParams();
        params.put("sessionToken", sessionToken);
        params.put("data", data);
        requests.post(endpoint + "/crash", params, callback);
    }

    /**
     * Sends a crash report without a session, its fields as they are.
     */
    public synchronized void sendRequest(RequestParams params, HttpCallback callback) {
        // The fields go out exactly as the caller put them; no session token is added.
        requests.post(endpoint + "/crash/anonymous", params, callback);
    }

    public synchronized void fetchDistributionStatus(RequestParams params, HttpCallback callback) {
        requests.get(endpoint + "/distribution", params, callback);
    }

    private String dataUrl() {
        // A non-null collectorUrl wins; otherwise data goes to the endpoint.
        return collectorUrl != null ? collectorUrl : endpoint;
    }

    private static String toQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to happen.
            throw new IllegalArgumentException(e);
        }
        return query.toString();
    }
}
