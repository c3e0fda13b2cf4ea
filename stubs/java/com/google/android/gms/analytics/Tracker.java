/*
 * Stand-in for Google Analytics' Tracker: keeps its fields and, in hits, every hit it is sent
 * (its fields merged with the hit's), and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();
    public final List<Map<String, String>> hits = new ArrayList<>();

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setClientId(String clientId) {
        set("&cid", clientId);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        hits.add(hit);
    }
}
