package com.lanviza.util.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps data maps in memory under an id, so an activity can be handed objects through an int
 * extra. The map itself is kept, not a copy.
 */
public class BundleRegistry {

    private static final BundleRegistry INSTANCE = new BundleRegistry();

    private final Map<Integer, Map<String, Object>> bundles = new HashMap<Integer, Map<String, Object>>();
    /**
     * Ids start at 1 and only grow; a removed id is not handed out again before the int wraps.
     */
    private int nextId = 1;

    public static BundleRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized int store(Map<String, Object> data) {
        int id = nextId++;
        // The entry stays until remove is called; get leaves it in place.
        bundles.put(id, data);
        return id;
    }

    public synchronized Map<String, Object> get(Integer id) {
        // Null for an unknown or removed id.
        return bundles.get(id);
    }

    public synchronized void remove(Integer id) {
        bundles.remove(id);
    }
}
