package com.mm.rifle;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The facts of one report, written into it as one JSON file. The dispatcher fills the device,
 * app and user facts; each reporter adds its own through onBasicInfoCollect.
 */
public class BasicInfo {
    /**
     * Insertion order is kept, so JSON keys appear in put order. A repeated key replaces the value
     * but keeps its first position.
     */
    public final Map<String, Object> facts = new LinkedHashMap<>();

    public void put(String key, Object value) {
        facts.put(key, value);
    }

    public String toJson() {
        return new JSONObject(facts).toString();
    }
}
