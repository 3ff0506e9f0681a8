/*
 * Persists the user id and values of DumpHelper as one JSON file, restores them into
 * RifleState.helper, and posts single files to the collection server. DumpHelper calls save on
 * each change and load reads the file back. upload is shared by the page-history and reboot
 * senders, and because it is synchronized only one post runs at a time. readAll is the stream
 * reader used here and by the zip writer.
 */
package com.mm.rifle;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Keeps the user info in a file under the library's directory, and posts pending files to the
 * collection server at {@link Rifle#serverUrl}.
 */
public class UserInfoStore {

    public static File getStoreFile() {
        return new File(CrashUtils.getRifleDir(), "user_info.json");
    }

    public static void save(DumpHelper helper) {
        try {
            // Failures are only logged, so after one the in-memory values are newer than the file.
            CrashUtils.writeFile(getStoreFile(), helper.getUserInfo().toString());
        } catch (IOException e) {
            ConsoleLogger.logThrowable(e);
        }
    }

    /**
     * Brings back the user id and values that an earlier run kept.
     */
    public static void load() {
        File file = getStoreFile();
        if (!file.isFile()) {
            return;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            JSONObject userInfo = new JSONObject(new String(readAll(in), "UTF-8"));
            DumpHelper helper = RifleState.helper;
            // Locks the helper as its own synchronized methods do, so a concurrent setUserId or
            // save never sees half-loaded values.
            synchronized (helper) {
                // A missing key leaves userId null; stored values are added on top of any already
                // present, and a stored value replaces a value with the same key.
                helper.userId = userInfo.optString("userId", null);
                JSONObject values = userInfo.optJSONObject("userValues");
                if (values != null) {
                    Iterator<String> keys = values.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        helper.userValues.put(key, values.get(key));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            ConsoleLogger.logThrowable(e);
        } finally {
            CrashUtils.closeQuietly(in);
        }
    }

    /**
     * Reads to the end of the stream in 4096-byte chunks; the caller closes the stream.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        return bos.toByteArray();
    }

    /**
     * Posts one file with the channel and the device id. Returns whether the server took it, and
     * removes the file once it did. Nothing is sent without a server address or a network.
     */
    public static synchronized boolean upload(File file) {
        String server = Rifle.serverUrl;
        // Returns false without touching the file, so the file stays in place for a later try.
        if (TextUtils.isEmpty(server) || !file.isFile()
                || !NetworkUtils.isNetworkConnected(RifleState.appContext)) {
            return false;
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // The name, channel and device id go into the query, URL-encoded; String.valueOf turns
            // a null channel into the text null.
            String query = "?name=" + URLEncoder.encode(file.getName(), "UTF-8")
                    + "&channel=" + URLEncoder.encode(String.valueOf(RifleState.channel), "UTF-8")
                    + "&mmuid=" + URLEncoder.encode(CrashUtils.getMmuid(RifleState.appContext), "UTF-8");
            connection = (HttpURLConnection) new URL(server + query).openConnection();
            // Five-second connect and read timeouts bound how long each file holds the class lock.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            in = new FileInputStream(file);
            byte[] body = readAll(in);
            CrashUtils.closeQuietly(in);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Only a 200 reply counts; any other status keeps the file so it is sent again later.
            boolean taken = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            if (taken) {
                file.delete();
            }
            return taken;
        } catch (IOException e) {
            ConsoleLogger.logThrowable(e);
            return false;
        } finally {
            CrashUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
