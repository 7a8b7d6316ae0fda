package com.lanviza.model;

import com.lanviza.view.util.ViewNode;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One recorded event: a kind and its payload. The timestamp stays -1 until the event queue sets
 * it.
 */
public class Event {
    protected final int kind;
    protected final Map<String, ?> data;
    /**
     * -1 means the event has not been queued yet, and toJson then writes -1 as "ts".
     */
    private long timestamp = -1;

    public Event(int kind, Map<String, ?> data) {
        this.kind = kind;
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * {"kind": k, "ts": timestamp, "data": {...}}. A ViewNode value is written as its JSON tree;
     * other values as JSONObject.wrap gives them.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject payload = new JSONObject();
            // Null data gives an empty "data" object.
            if (data != null) {
                for (Map.Entry<String, ?> entry : data.entrySet()) {
                    Object value = entry.getValue();
                    // When wrap cannot convert a value it gives null, and putting null drops the
                    // key, so such entries are left out.
                    payload.put(entry.getKey(), value instanceof ViewNode ? ((ViewNode) value).toJson() : JSONObject.wrap(value));
                }
            }
            json.put("kind", kind);
            json.put("ts", timestamp);
            json.put("data", payload);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
