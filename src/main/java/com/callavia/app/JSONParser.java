/*
 * Both public methods share getBody, which opens a GET connection, reads the whole response into
 * memory as text and disconnects in a finally block; the caller then parses that text as an array
 * or an object. Any I/O, HTTP status or parse exception is logged through Server.DebugMsg with the
 * URL and turned into null.
 */
package com.callavia.app;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** JSONParser
 *  Fetches a URL with HTTP GET and parses the body as JSON. Returns null on any failure and never
 *  throws, since Server calls it on bare threads.
 */
public class JSONParser {

    public JSONArray getJSONArrayFromUrl(String sURL) {
        try {
            // A body that holds an object rather than an array throws a JSONException here, so the
            // method returns null.
            return new JSONArray(getBody(sURL));
        } catch (Exception e) {
            Server.DebugMsg("JSONParser: " + sURL + ": " + e);
            return null;
        }
    }

    public JSONObject getJSONObjectFromUrl(String sURL) {
        try {
            return new JSONObject(getBody(sURL));
        } catch (Exception e) {
            Server.DebugMsg("JSONParser: " + sURL + ": " + e);
            return null;
        }
    }

    private String getBody(String sURL) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(sURL).openConnection();
        try {
            // 15 s to connect and 30 s between reads; left at the default of 0, a stalled server
            // could block the calling thread without limit.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
