package com.lanviza.engine;

import com.lanviza.network.client.NetworkClient;

/**
 * A session issued by the backend: its token and url, the collector that takes its data and the
 * offset between the backend's clock and this device's.
 */
public class Session {
    /**
     * Token under which data is kept before the backend has issued a session.
     */
    public static final String ANONYMOUS_TOKEN = "anonymous";

    private final String token;
    private final String url;
    private final String identifier;
    private final Collector collector;
    private final NetworkClient networkClient;
    private final long clockOffset;

    public Session(String token, String url, String identifier, Collector collector,
                   NetworkClient networkClient, long clockOffset) {
        this.token = token;
        this.url = url;
        this.identifier = identifier;
        this.collector = collector;
        this.networkClient = networkClient;
        this.clockOffset = clockOffset;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Collector getCollectorInfo() {
        return collector;
    }

    /**
     * The client of the collector that takes this session's events and screenshots.
     */
    public NetworkClient getNetworkClient() {
        return networkClient;
    }

    /**
     * Backend time minus device time, in milliseconds.
     */
    public long getClockOffset() {
        // Example: backend 1000500 and device 1000000 give 500; device time plus 500 is backend
        // time.
        return clockOffset;
    }

    /**
     * A named collector endpoint of the backend.
     */
    public static class Collector {
        /**
         * Key of the core session's client map; the engine sets it to the collector URL.
         */
        private final String name;

        public Collector(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
