package com.mm.rifle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the start time, user id and user values that Rifle sets, and puts them into each report.
 * The user id and values are kept on disk by UserInfoStore on every change.
 */
public class DumpHelper {
    /**
     * Read and written under this object's lock; UserInfoStore.load also fills these fields while
     * holding it.
     */
    public long startTime;
    public String userId;
    /**
     * Insertion order is kept, so a report lists keys in the order they were first put; putting a
     * key again replaces its value in place.
     */
    public final Map<String, Object> userValues = new LinkedHashMap<>();

    public synchronized void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
        // Saved while the lock is still held, so the file matches the state just set; getUserInfo
        // takes the same lock again, which Java allows.
        UserInfoStore.save(this);
    }

    public synchronized void putUserValue(String key, String value) {
        userValues.put(key, value);
        UserInfoStore.save(this);
    }

    public synchronized void putUserNumber(String key, Number value) {
        userValues.put(key, value);
        UserInfoStore.save(this);
    }

    /**
     * The user id and values, as UserInfoStore keeps them and as a report holds them.
     */
    public synchronized JSONObject getUserInfo() {
        JSONObject userInfo = new JSONObject();
        try {
            // A null userId leaves the key out, as org.json drops a key put with null.
            userInfo.put("userId", userId);
            userInfo.put("userValues", new JSONObject(userValues));
        } catch (JSONException e) {
            ConsoleLogger.logThrowable(e);
        }
        return userInfo;
    }

    public synchronized void putInto(BasicInfo info) {
        info.put("startTime", startTime);
        info.put("userInfo", getUserInfo());
    }
}
