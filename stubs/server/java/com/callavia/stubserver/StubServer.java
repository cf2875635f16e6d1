/*
 * Stand-in for the tour web server that the app talks to, which cannot be had here.
 * A small HTTP server on a loopback port that reads its catalogue from a data folder
 * (tours.json, custom_apps.json, explore_points.json, calendar.json and media/) and answers the
 * app's API calls from it; accounts, ratings, purchases and visits are kept in memory.
 * Run: java ... com.callavia.stubserver.StubServer <data folder> [port]
 */
package com.callavia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {
    private final File dataDir;
    private final HttpServer http;
    private final JSONArray tours;
    private final JSONArray customApps;
    private final JSONArray explorePoints;
    private final JSONObject calendar;
    /** user name -> account: id, username, password, email, token, paid */
    public final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
    /** tour in-app id -> ratings sent for it */
    final Map<String, List<Integer>> ratings = new HashMap<String, List<Integer>>();
    /** tour in-app id -> the last review sent for it */
    public final Map<String, String> reviews = new HashMap<String, String>();
    /** every visit sent with register_visit: tour_id plus the stop's fields */
    final List<JSONObject> visits = Collections.synchronizedList(new ArrayList<JSONObject>());

    public StubServer(File dataDir, int port) throws IOException, JSONException {
        this.dataDir = dataDir;
        tours = new JSONArray(read("tours.json"));
        customApps = new JSONArray(read("custom_apps.json"));
        explorePoints = new JSONArray(read("explore_points.json"));
        calendar = new JSONObject(read("calendar.json"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** the address to give the app's server setting */
    public String getBaseURL() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public List<JSONObject> getVisits() {
        return visits;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = "application/json";
        byte[] out;
        int status = 200;
        try {
            Object answer;
            if (path.startsWith("/API/media/")) {
                File f = new File(new File(dataDir, "media"), new File(path).getName());
                if (!f.isFile()) {
                    send(ex, 404, "text/plain", "not found".getBytes());
                    return;
                }
                send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                return;
            } else if (path.equals("/API/getActiveTours.php")) {
                answer = activeTours(q);
            } else if (path.equals("/API/getTour.php")) {
                answer = fullTour(q.get("q"));
            } else if (path.equals("/API/getExplorePoints.php")) {
                answer = explorePoints(q);
            } else if (path.equals("/API/custom_app_data/get_app.php")) {
                answer = customApp(q.get("ca_id"));
            } else if (path.equals("/API/calendar/calendarXML.php")) {
                type = "text/xml";
                answer = calendarXML(q.get("aid"));
            } else if (path.equals("/API/register.php")) {
                answer = register(parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/API/login.php")) {
                answer = login(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/API/getUserAccount.php")) {
                answer = userAccount(parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/API/recordAppPurchase.php")) {
                answer = recordPurchase(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/API/rateTour.php")) {
                answer = rateTour(parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/API/appConnector.php")) {
                answer = appConnector(parseForm(new String(body, StandardCharsets.UTF_8)));
            } else {
                answer = null;
            }
            if (answer == null) {
                status = 404;
                out = "{}".getBytes();
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 400;
            out = ("{\"error_code\":\"bad_request\",\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        send(ex, status, type, out);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        return out.toByteArray();
    }

    /** k=v&k=v with URL-encoded values; a value that does not decode is kept as sent */
    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
            }
            map.put(key, value);
        }
        return map;
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("error_code", code).put("error", message);
    }

    /** a data path such as media/x.png becomes a URL on this server */
    private String url(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) return path;
        return getBaseURL() + "/API/" + path;
    }

    private JSONObject findTour(String key, String value) throws JSONException {
        for (int i = 0; i < tours.length(); i++) {
            if (tours.getJSONObject(i).getString(key).equals(value)) return tours.getJSONObject(i);
        }
        return null;
    }

    // ---- catalogue

    private JSONArray activeTours(Map<String, String> q) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < tours.length(); i++) {
            JSONObject t = tours.getJSONObject(i);
            if (q.containsKey("tour_id") && !t.getString("tour_id").equals(q.get("tour_id"))) continue;
            if (q.containsKey("ca_id") && !t.optJSONArray("ca_ids").toString().contains("\"" + q.get("ca_id") + "\"")) continue;
            JSONObject item = new JSONObject(t.toString());
            item.remove("stops");
            item.remove("routes");
            item.remove("ca_ids");
            for (String key : new String[]{"tour_thumb", "tour_image_320", "tour_intro_music", "tour_music"}) {
                if (item.has(key)) item.put(key, url(item.getString(key)));
            }
            List<Integer> sent = ratings.get(t.getString("tour_inapp_id"));
            if (sent != null) {
                double sum = t.getDouble("rating") * t.getInt("rating_count");
                for (int r : sent) sum += r;
                int count = t.getInt("rating_count") + sent.size();
                item.put("rating", String.valueOf(Math.round(sum / count * 10) / 10.0));
                item.put("rating_count", String.valueOf(count));
            }
            item.put("number_of_stops", String.valueOf(t.getJSONArray("stops").length()));
            list.put(item);
        }
        return list;
    }

    private JSONObject fullTour(String inAppID) throws JSONException {
        JSONObject t = inAppID == null ? null : findTour("tour_inapp_id", inAppID);
        if (t == null) return null;
        JSONObject tour = new JSONObject();
        tour.put("id", t.getString("tour_id"));
        tour.put("title", t.getString("tour_title"));
        tour.put("description", t.getString("tour_description"));
        tour.put("inAppID", t.getString("tour_inapp_id"));
        tour.put("vid", "");
        tour.put("vidStill", "");
        tour.put("isGhostTour", t.getString("tour_is_ghost_tour"));
        tour.put("zip", t.optString("tour_weather_zip"));
        tour.put("routes", t.getJSONArray("routes"));
        JSONArray stops = new JSONArray();
        JSONArray source = t.getJSONArray("stops");
        for (int i = 0; i < source.length(); i++) {
            JSONObject s = new JSONObject(source.getJSONObject(i).toString());
            s.put("image", url(s.optString("image")));
            s.put("image_thumb", url(s.optString("image_thumb")));
            s.put("audio", url(s.optString("audio")));
            JSONArray images = s.optJSONArray("more_images");
            JSONArray more = new JSONArray();
            for (int j = 0; images != null && j < images.length(); j++) {
                more.put(new JSONObject().put("image_url", url(images.getString(j))));
            }
            s.put("more_images", more);
            stops.put(s);
        }
        tour.put("stops", stops);
        return new JSONObject().put("tour", tour);
    }

    // ---- Active Explore

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3963.1676 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONArray explorePoints(Map<String, String> q) throws JSONException {
        final double lat = Double.parseDouble(q.get("lat"));
        final double lng = Double.parseDouble(q.get("lng"));
        double radius = Double.parseDouble(q.get("radius"));
        int limit = Integer.parseInt(q.get("limit"));
        List<JSONObject> near = new ArrayList<JSONObject>();
        for (int i = 0; i < explorePoints.length(); i++) {
            JSONObject p = explorePoints.getJSONObject(i);
            if (miles(lat, lng, p.getDouble("lat"), p.getDouble("lon")) <= radius) near.add(p);
        }
        Collections.sort(near, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(miles(lat, lng, a.optDouble("lat"), a.optDouble("lon")), miles(lat, lng, b.optDouble("lat"), b.optDouble("lon")));
            }
        });
        JSONArray list = new JSONArray();
        for (JSONObject p : near.subList(0, Math.min(limit, near.size()))) {
            JSONObject item = new JSONObject(p.toString());
            item.put("image_thumb", url(p.optString("image_thumb")));
            JSONArray more = new JSONArray();
            JSONArray images = p.optJSONArray("more_images");
            for (int j = 0; images != null && j < images.length(); j++) more.put(url(images.getString(j)));
            item.put("more_images", more);
            list.put(item);
        }
        return list;
    }

    // ---- custom apps

    private JSONObject customApp(String caID) throws JSONException {
        for (int i = 0; i < customApps.length(); i++) {
            JSONObject app = customApps.getJSONObject(i);
            if (!app.getString("ca_id").equals(caID)) continue;
            JSONObject data = new JSONObject(app.toString());
            JSONArray appTours = new JSONArray();
            for (int j = 0; j < tours.length(); j++) {
                JSONObject t = tours.getJSONObject(j);
                if (t.optJSONArray("ca_ids").toString().contains("\"" + caID + "\"")) {
                    appTours.put(new JSONObject().put("tour_id", t.getString("tour_id")));
                }
            }
            data.put("tours", appTours);
            return new JSONObject().put("application_data", data);
        }
        return null;
    }

    /** events are stored as days from today, so the feed always has upcoming and past ones; indented as servers send it */
    private String calendarXML(String aid) throws JSONException {
        JSONArray events = aid == null ? null : calendar.optJSONArray(aid);
        if (events == null) return null;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Events>");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            Date date = new Date(System.currentTimeMillis() + e.getLong("days_from_today") * 86400000L);
            xml.append("\n  <Event><eventDate>").append(day.format(date)).append("</eventDate><eventTime>")
                    .append(e.getString("time")).append("</eventTime><eventType>").append(e.optString("type", "event"))
                    .append("</eventType><eventName>").append(escape(e.getString("name"))).append("</eventName><location>")
                    .append(escape(e.getString("location"))).append("</location><desc>").append(escape(e.getString("description")))
                    .append("</desc></Event>");
        }
        return xml.append("\n</Events>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- accounts

    private synchronized JSONObject register(Map<String, String> f) throws JSONException {
        String username = f.get("username");
        String password = f.get("password");
        String email = f.get("email");
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return error("missing_fields", "User name and password are required.");
        }
        if (!md5(username + email + password).equals(f.get("hash"))) {
            return error("bad_hash", "The request could not be verified.");
        }
        if (accounts.containsKey(username)) {
            return error("user_exists", "The user name " + username + " is already taken.");
        }
        JSONObject account = new JSONObject().put("id", String.valueOf(1000 + accounts.size()))
                .put("username", username).put("password", password).put("email", email)
                .put("token", UUID.randomUUID().toString().replace("-", "")).put("paid", false);
        accounts.put(username, account);
        return new JSONObject().put("error_code", "success").put("error", "").put("id", account.getString("id")).put("token", account.getString("token"));
    }

    private synchronized JSONObject login(JSONObject body) throws JSONException {
        String username = body.optString("username");
        String password = body.optString("password");
        if (!md5(username + password).equals(body.optString("hash"))) {
            return error("bad_hash", "The request could not be verified.");
        }
        JSONObject account = accounts.get(username);
        if (account == null || !account.getString("password").equals(password)) {
            return error("invalid_login", "Wrong user name or password.");
        }
        return new JSONObject().put("error_code", "success").put("id", account.getString("id")).put("token", account.getString("token"));
    }

    /** the account whose id and token were sent, or null */
    private synchronized JSONObject account(String id, String token) throws JSONException {
        for (JSONObject account : accounts.values()) {
            if (account.getString("id").equals(id) && account.getString("token").equals(token)) return account;
        }
        return null;
    }

    private JSONObject userAccount(Map<String, String> f) throws JSONException {
        JSONObject account = account(f.get("id"), f.get("token"));
        if (account == null || !md5(f.get("id") + f.get("token")).equals(f.get("hash"))) {
            return error("invalid_login", "Unknown account.");
        }
        return new JSONObject().put("email", account.getString("email"))
                .put("membership", new JSONObject().put("status", account.getBoolean("paid") ? "paid" : "free"));
    }

    private JSONObject recordPurchase(JSONObject body) throws JSONException {
        String id = body.optString("id");
        String token = body.optString("token");
        JSONObject account = account(id, token);
        if (account == null || !md5(id + token + body.optString("os") + body.optString("type")).equals(body.optString("hash"))) {
            return error("invalid_login", "Unknown account.");
        }
        account.put("paid", true);
        return new JSONObject().put("error_code", "success").put("id", id).put("token", token);
    }

    private JSONObject rateTour(Map<String, String> f) throws JSONException {
        String inAppID = f.get("tour_inapp_id");
        JSONObject account = account(f.get("id"), f.get("token"));
        if (account == null || !md5(f.get("id") + f.get("token") + inAppID + f.get("rating")).equals(f.get("hash"))) {
            return error("invalid_login", "Unknown account.");
        }
        if (findTour("tour_inapp_id", inAppID) == null) return error("unknown_tour", "Unknown tour.");
        synchronized (ratings) {
            if (!ratings.containsKey(inAppID)) ratings.put(inAppID, new ArrayList<Integer>());
            ratings.get(inAppID).add(Integer.parseInt(f.get("rating").trim()));
            reviews.put(inAppID, f.get("review"));
        }
        return new JSONObject().put("error_code", "success");
    }

    private JSONObject appConnector(Map<String, String> f) throws JSONException {
        if (!"register_visit".equals(f.get("action"))) return error("unknown_action", "Unknown action.");
        JSONArray stops = new JSONArray(f.get("stop_data"));
        for (int i = 0; i < stops.length(); i++) {
            visits.add(stops.getJSONObject(i).put("tour_id", f.get("tour_id")).put("install_id", f.get("install_id")));
        }
        return new JSONObject().put("status", "success").put("action", "register_visit").put("count", stops.length());
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File(args.length > 0 ? args[0] : "stubs/server/data"), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Stand-in server on " + server.getBaseURL());
    }
}
