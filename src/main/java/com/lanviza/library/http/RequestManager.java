/*
 * Gives callers get, post and upload methods that fill one shared HttpRequestTask.Builder, wrap
 * the caller's callback in a ResponseHandler, and submit the built task to a thread pool. All
 * instances share one cached executor, created by the first constructor call. Requests submitted
 * with a Context are remembered through weak references to their futures, grouped per Context. On
 * later tracked submissions, groups whose futures have all been collected are dropped.
 */
package com.lanviza.library.http;

import android.content.Context;

import com.lanviza.library.http.HttpConnection.HttpMethod;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class RequestManager {
    private final HttpRequestTask.Builder builder;
    /**
     * The WeakHashMap holds its keys weakly, so an entry also disappears once its Context is
     * otherwise unreachable.
     */
    private final Map<Context, List<WeakReference<Future<?>>>> pendingRequests;

    /**
     * Static, so every RequestManager submits to the same pool; a cached pool starts threads as
     * needed and reuses idle ones.
     */
    private static ThreadPoolExecutor executor;

    public RequestManager() {
        builder = new HttpRequestTask.Builder();
        if (executor == null) {
            executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        }
        pendingRequests = new WeakHashMap<>();
    }

    public void setTimeout(int timeout) {
        // Applies to every request this instance builds after the call.
        builder.setTimeout(timeout);
    }

    public void get(String url, RequestParams params, HttpCallback callback) {
        // The shared builder keeps headers between calls, so calls on one instance must
        // not overlap; each built task takes a copy of them.
        execute(null, builder.setUrl(url)
                .acceptGzip()
                .setMethod(HttpMethod.GET)
                .setParams(params)
                .setBody(null, null)
                .setCallback(new ResponseHandler(callback))
                .build());
    }

    public void post(String url, RequestParams params, HttpCallback callback) {
        execute(null,
                builder.setUrl(url)
                        .acceptGzip()
                        .setMethod(HttpMethod.POST)
                        .setParams(params)
                        .setBody(null, null)
                        .setCallback(new ResponseHandler(callback))
                        .build());
    }

    public void upload(Context context, String url, byte[] content, String contentType, HttpCallback callback) {
        // Passing the content type through setBody makes build send content unchanged; a null
        // contentType instead makes build derive the body from the empty parameters, which gives a
        // null body.
        execute(context, builder.setUrl(url)
                .acceptGzip()
                .setMethod(HttpMethod.POST)
                .setParams(null)
                .setBody(contentType, content)
                .setCallback(new ResponseHandler(callback))
                .build());
    }

    public void execute(Context context, HttpRequestTask request) {
        Future future = executor.submit(request);
        // Only calls with a Context are tracked; get and post pass null, so only uploads reach
        // pendingRequests.
        if (context != null) {
            List<WeakReference<Future<?>>> refs = pendingRequests.get(context);
            if (refs == null) {
                refs = new LinkedList<>();
                pendingRequests.put(context, refs);
            }
            refs.add(new WeakReference<>(future));

            List<Context> deadContexts = new LinkedList<>();
            // Every tracked context is scanned on each tracked submission, and a context whose
            // list holds only cleared references is marked for removal.
            for (Context deadContext : pendingRequests.keySet()) {
                if (deadContext == null) {
                    continue;
                }
                List<WeakReference<Future<?>>> deadRefs = pendingRequests.get(deadContext);
                boolean allFuturesCollected = true;
                for (WeakReference<Future<?>> ref : deadRefs) {
                    if (ref.get() != null) {
                        allFuturesCollected = false;
                        break;
                    }
                }
                if (allFuturesCollected) {
                    deadContexts.add(deadContext);
                }
            }

            // Removal waits until after the scan because changing a WeakHashMap while iterating
            // its key set throws ConcurrentModificationException.
            for (Context deadContext : deadContexts) {
                pendingRequests.remove(deadContext);
            }

        }
    }
}
