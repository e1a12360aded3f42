// Content server stand-in: serves the app's root, front and main server paths from stubs/server-data (JDK HttpServer).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Root: api/product/search/getFrontUrl?index= (product.json). Front (product.json's front path):
 * api/schedules/search/getConcertSchedules (schedules.json). Each schedule's url path is a main
 * server with the same data: version, skins, main images, poster page and version, the seat file
 * (current.json) and the seat lists computed from it, firmware versions (firmware.json names the
 * download folder; the version is the file's first two bytes), downloads under download/, and the
 * statistics posts named in the settings text (the app's asset), recorded in statistics(). A
 * schedule's seatMethodType replaces the version's. Relative URLs in the data files are served
 * against http://localhost:PORT/. The poster's testMode is on while today is in its test window.
 * Anything else answers 404 (400 for a bad index).
 */
public class ContentServer {
    static final String DATA = "stubs/server-data/";
    /** The light stick settings: the same text as the app's asset. */
    static final String SETTINGS_ASSET = "src/main/assets/lightstick_setting.json";

    private static HttpServer server;
    private static final List<String> statistics = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : URI.create(System.getProperty("seventeen2.root", "http://localhost:8180/")).getPort();
        start(port);
        System.out.println("Content server on http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static synchronized HttpServer start(int port) throws IOException {
        if (server != null) return server;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ContentServer::handle);
        server.start();
        return server;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** Recorded statistics posts, each "path body" (path relative to the main server URL). */
    public static List<String> statistics() {
        synchronized (statistics) {
            return new ArrayList<>(statistics);
        }
    }

    private static class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String base = "http://localhost:" + ex.getLocalAddress().getPort() + "/";
            JSONObject product = readJson("product.json");
            if (path.equals("api/product/search/getFrontUrl")) {
                if (!String.valueOf(product.getInt("index")).equals(query.get("index"))) throw new HttpError(404, "no product " + query.get("index"));
                product.put("frontServerUrl", base + product.getString("frontServerUrl"));
                send(ex, 200, "application/json", product.toString());
                return;
            }
            JSONObject schedules = readJson("schedules.json");
            if (path.equals(product.getString("frontServerUrl") + "api/schedules/search/getConcertSchedules")) {
                JSONArray list = schedules.getJSONArray("schedules");
                for (int i = 0; i < list.length(); i++) {
                    list.getJSONObject(i).put("url", base + list.getJSONObject(i).getString("url"));
                }
                send(ex, 200, "application/json", schedules.toString());
                return;
            }
            JSONArray list = schedules.getJSONArray("schedules");
            for (int i = 0; i < list.length(); i++) {
                JSONObject schedule = list.getJSONObject(i);
                if (path.startsWith(schedule.getString("url"))) {
                    handleMain(ex, path.substring(schedule.getString("url").length()), query, schedule);
                    return;
                }
            }
            throw new HttpError(404, "unknown path " + path);
        } catch (HttpError e) {
            send(ex, e.code, "application/json", "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", "{\"error\":\"server\"}");
        }
    }

    private static void handleMain(HttpExchange ex, String path, Map<String, String> query, JSONObject schedule) throws Exception {
        if (ex.getRequestMethod().equals("POST")) {
            if (!isStatisticsPath(path)) throw new HttpError(404, "unknown path " + path);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            statistics.add(path + " " + body);
            send(ex, 200, "application/json", "{\"result\":\"1\"}");
            return;
        }
        if (path.startsWith("download/") && !path.contains("..")) {
            File file = new File(DATA + path);
            if (!file.isFile()) throw new HttpError(404, "no file " + path);
            send(ex, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file.toPath()));
            return;
        }
        switch (path) {
            case "api/version/search/currentVersion": {
                JSONObject version = readJson("version.json");
                version.put("firmwareVersionV1", firmware("firmwareV1").getString("version"));
                version.put("firmwareVersionV2", firmware("firmwareV2").getString("version"));
                version.put("seatFileVersion", readJson("current.json").getString("version"));
                version.put("lightStickControlFormat", settingsText());
                if (schedule.has("seatMethodType")) version.put("seatMethodType", schedule.getInt("seatMethodType"));
                send(ex, 200, "application/json", version.toString());
                return;
            }
            case "api/skins/search/currentVersion":
                send(ex, 200, "application/json", readJson("skins.json").toString());
                return;
            case "api/mainImages/search/currentVersion":
                send(ex, 200, "application/json", readJson("main_images.json").toString());
                return;
            case "poster/current":
                send(ex, 200, "text/html", readText("poster.html"));
                return;
            case "api/posters/search/currentVersion": {
                JSONObject poster = readJson("poster_version.json");
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                poster.put("testMode", today.compareTo(poster.getString("testStartDate")) >= 0
                        && today.compareTo(poster.getString("testEndDate")) <= 0);
                send(ex, 200, "application/json", poster.toString());
                return;
            }
            case "api/seats/search/current":
                send(ex, 200, "application/json", readText("current.json"));
                return;
            case "api/seats/getConcertDateList":
                send(ex, 200, "application/json", new JSONObject().put("dates", labels(seatJson().getJSONArray("date"), null)).toString());
                return;
            case "api/seats/getSectionList":
                date(query);
                send(ex, 200, "application/json", new JSONObject().put("sections", labels(seatJson().getJSONArray("sections"), null)).toString());
                return;
            case "api/seats/getRowList":
                date(query);
                send(ex, 200, "application/json", new JSONObject().put("rows", labels(section(query).getJSONArray("rows"), null)).toString());
                return;
            case "api/seats/getSeatList": {
                date(query);
                JSONObject section = section(query);
                send(ex, 200, "application/json", new JSONObject().put("seats", labels(row(section, query).getJSONArray("seats"), section)).toString());
                return;
            }
            case "api/seats/getControlData": {
                date(query);
                JSONObject section = section(query);
                JSONObject seat = byIndex(row(section, query).getJSONArray("seats"), query, "seat_index");
                JSONObject item = new JSONObject().put("controlData", controlData(section, seat))
                        .put("extData", seat.has("exts") ? seat.getJSONArray("exts").toString() : "");
                send(ex, 200, "application/json", new JSONObject().put("control_data_list", new JSONArray().put(item)).toString());
                return;
            }
        }
        JSONObject folders = readJson("firmware.json");
        if (folders.has(path)) {
            send(ex, 200, "application/json", firmware(folders.getString(path)).toString());
            return;
        }
        throw new HttpError(404, "unknown path " + path);
    }

    /** {version, name, path} of the one file in download/FOLDER; version = its first two bytes. */
    private static JSONObject firmware(String folder) throws Exception {
        File[] files = new File(DATA + "download/" + folder).listFiles();
        if (files == null || files.length != 1) throw new HttpError(404, "no firmware in " + folder);
        byte[] bytes = Files.readAllBytes(files[0].toPath());
        return new JSONObject().put("version", bytes[0] + "." + bytes[1])
                .put("name", files[0].getName()).put("path", files[0].getName());
    }

    private static boolean isStatisticsPath(String path) throws IOException {
        // The app posts seat statistics to MAIN + url, the firmware ones to MAIN + "api/" + url.
        Matcher m = Pattern.compile("\"(\\w*statistics_url)\"\\s*:\\s*\"([^\"]+)\"").matcher(settingsText());
        while (m.find()) {
            String expected = m.group(1).equals("seat_statistics_url") ? m.group(2) : "api/" + m.group(2);
            if (path.equals(expected)) return true;
        }
        return false;
    }

    private static String settingsText() throws IOException {
        return new String(Files.readAllBytes(new File(SETTINGS_ASSET).toPath()), StandardCharsets.UTF_8);
    }

    private static JSONObject seatJson() throws Exception {
        return readJson("current.json").getJSONObject("seatJson");
    }

    private static JSONObject date(Map<String, String> query) throws Exception {
        return byIndex(seatJson().getJSONArray("date"), query, "date_index");
    }

    private static JSONObject section(Map<String, String> query) throws Exception {
        return byIndex(seatJson().getJSONArray("sections"), query, "section_index");
    }

    private static JSONObject row(JSONObject section, Map<String, String> query) throws Exception {
        return byIndex(section.getJSONArray("rows"), query, "row_index");
    }

    private static JSONObject byIndex(JSONArray items, Map<String, String> query, String name) throws Exception {
        int index;
        try {
            index = Integer.parseInt(query.get(name));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad " + name);
        }
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("index") == index) return items.getJSONObject(i);
        }
        throw new HttpError(404, "no " + name + " " + index);
    }

    /** {index, label} of each item; seats (section given) also get their control data. */
    private static JSONArray labels(JSONArray items, JSONObject section) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject o = new JSONObject().put("index", item.getInt("index")).put("label", item.getString("label"));
            if (section != null) o.put("data", controlData(section, item));
            out.put(o);
        }
        return out;
    }

    /** A seat's own control data, or its section's default when the seat's data is "0". */
    private static String controlData(JSONObject section, JSONObject seat) throws JSONException {
        return seat.getString("data").equals("0") ? section.getString("default") : seat.getString("data");
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static String readText(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA + name).toPath()), StandardCharsets.UTF_8);
    }

    private static JSONObject readJson(String name) throws IOException, JSONException {
        return new JSONObject(readText(name));
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
