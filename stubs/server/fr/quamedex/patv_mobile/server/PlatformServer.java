/*
 * Stand-in for the care platform's web service, which the app reaches through
 * http_requests.WebConstants. It answers the same request table, on this machine's loopback,
 * from data held in memory and seeded from stubs/server/seed.json.
 *
 * Start it on its own:
 *   mvn -B -o test-compile exec:java -Dexec.classpathScope=test \
 *       -Dexec.mainClass=fr.quamedex.patv_mobile.server.PlatformServer [-Dexec.args="8787 stubs/server/seed.json"]
 */
package fr.quamedex.patv_mobile.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PlatformServer {

    /** Request number, HTTP method, path: the same table as WebConstants. */
    static final Object[][] REQUESTS = {
            {1, "POST", "/api/sessions"},
            {2, "GET", "/api/user"},
            {3, "GET", "/api/cared"},
            {4, "GET", "/api/caregivers"},
            {5, "GET", "/api/notifications"},
            {6, "GET", "/api/indicators"},
            {8, "POST", "/api/notifications"},
            {10, "POST", "/api/push-tokens"},
            {11, "DELETE", "/api/push-tokens"},
            {13, "POST", "/api/photos"},
            {14, "POST", "/api/audio-messages"},
            {15, "GET", "/api/devices"},
            {16, "POST", "/api/text-messages"},
            {17, "GET", "/api/photos"},
            {18, "DELETE", "/api/photos"},
            {19, "GET", "/api/audio-messages"},
            {20, "DELETE", "/api/audio-messages"},
            {21, "PUT", "/api/photos/annotation"},
            {22, "GET", "/api/locations"},
            {23, "POST", "/api/locations/requests"},
            {26, "GET", "/api/beacons"},
            {27, "POST", "/api/beacons"},
    };

    /** Notification codes of each filter of request 5; all_notifications takes every code. */
    static final Map<String, List<String>> CATEGORIES = new HashMap<>();
    static {
        CATEGORIES.put("sensors_notifications", Arrays.asList("URG", "NOMOVE1", "CAR", "ALERT", "BAT",
                "SUPERVISION_LOST", "SUPERVISION_OK", "OFF_DEVICE", "STARTED_DEVICE", "IN", "OUT"));
        CATEGORIES.put("locations_notifications", Arrays.asList("ALERTGFC", "REQUEST_LOCATION"));
        CATEGORIES.put("for_caregivers_notifications", Arrays.asList("CAVA", "CAVAPAS", "MORBON", "MORBAD",
                "APPBON", "APPBAD", "SOMBON", "SOMBAD", "SOCBON", "SOCBAD", "PASLA", "RELA", "INTERMED",
                "CONSANI", "CART", "PREV", "CBO", "AUT", "ADDPHOTO", "LPSRVREQ"));
    }

    private final HttpServer server;

    // The platform's data, guarded by this.
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> devices = new ArrayList<>();
    private final Map<String, List<JSONObject>> locations = new HashMap<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    private final List<JSONObject> photos = new ArrayList<>();
    private final List<JSONObject> audioMessages = new ArrayList<>();
    private final List<JSONObject> textMessages = new ArrayList<>();
    private final List<JSONObject> beacons = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> pushTokens = new HashMap<>();
    private int nextId = 1000;

    public PlatformServer(int port, String seedPath) throws IOException, JSONException {
        seed(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        PlatformServer platform = new PlatformServer(port, args.length > 1 ? args[1] : "stubs/server/seed.json");
        platform.start();
        System.out.println("Platform stand-in on http://127.0.0.1:" + platform.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- seed

    private void seed(JSONObject seed) throws JSONException {
        resolveDates(seed);
        addAll(users, seed.getJSONArray("users"));
        addAll(notifications, seed.getJSONArray("notifications"));
        addAll(beacons, seed.getJSONArray("beacons"));
        JSONArray seededDevices = seed.getJSONArray("devices");
        for (int i = 0; i < seededDevices.length(); i++) {
            JSONObject device = seededDevices.getJSONObject(i);
            List<JSONObject> history = new ArrayList<>();
            JSONArray fixes = (JSONArray) device.remove("locations");
            if (fixes != null) {
                addAll(history, fixes);
            }
            locations.put(device.getString("id"), history);
            devices.add(device);
        }
        JSONArray seededPhotos = seed.getJSONArray("photos");
        for (int i = 0; i < seededPhotos.length(); i++) {
            JSONObject photo = seededPhotos.getJSONObject(i);
            putFile("/media/photos/" + photo.getString("name"), png(64, 48, photo.getString("color")), "image/png");
            photo.remove("color");
            photos.add(photo);
        }
        JSONArray seededAudio = seed.getJSONArray("audio_messages");
        for (int i = 0; i < seededAudio.length(); i++) {
            JSONObject audio = seededAudio.getJSONObject(i);
            putFile("/media/audio/" + audio.getString("name"), wav(audio.getInt("seconds")), "audio/wav");
            audio.remove("seconds");
            audioMessages.add(audio);
        }
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    /** A seed string "now-90m" becomes the date 90 minutes before the server started. */
    private static void resolveDates(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONArray names = object.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String key = names.getString(i);
                Object child = object.get(key);
                if (child instanceof String && ((String) child).matches("now-\\d+m")) {
                    long minutes = Long.parseLong(((String) child).replaceAll("\\D", ""));
                    object.put(key, format(new Date(System.currentTimeMillis() - minutes * 60000)));
                } else {
                    resolveDates(child);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                resolveDates(array.get(i));
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                int number = requestNumber(exchange.getRequestMethod(), path);
                JSONObject params = readParams(exchange);
                JSONObject answer;
                synchronized (this) {
                    JSONObject user = number == 1 ? null : authenticate(exchange);
                    answer = answer(number, params, user, baseUrl(exchange));
                }
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                serveFile(exchange, path);
            }
        } catch (HttpError e) {
            sendError(exchange, e.status, e.getMessage());
        } catch (JSONException | RuntimeException e) {
            sendError(exchange, 400, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private static int requestNumber(String method, String path) throws HttpError {
        for (Object[] request : REQUESTS) {
            if (request[1].equals(method) && request[2].equals(path)) {
                return (Integer) request[0];
            }
        }
        throw new HttpError(404, "No request " + method + " " + path);
    }

    private JSONObject authenticate(HttpExchange exchange) throws HttpError {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String userId = token == null ? null : tokens.get(token);
        if (userId == null) {
            throw new HttpError(401, "Unknown session token");
        }
        return find(users, "id", userId);
    }

    private static String baseUrl(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    /** GET and DELETE params come in the query string, the others as a JSON or multipart body. */
    private static JSONObject readParams(HttpExchange exchange) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            readParts(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
        } else if (body.length > 0) {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONArray names = json.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                params.put(names.getString(i), json.get(names.getString(i)));
            }
        }
        return params;
    }

    /** Text parts become params; a file part becomes {filename, type, data (byte[])}. */
    private static void readParts(byte[] body, String boundary, JSONObject params) throws JSONException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int end = text.indexOf("\r\n" + delimiter, headersStart);
            if (end < 0) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            String headers = text.substring(headersStart, headersEnd);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            if (filename == null) {
                params.put(name, new String(body, headersEnd + 4, end - headersEnd - 4, StandardCharsets.UTF_8));
            } else {
                String type = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
                        type = line.substring(13).trim();
                    }
                }
                JSONObject file = new JSONObject();
                file.put("filename", filename);
                file.put("type", type);
                file.put("data", Arrays.copyOfRange(body, headersEnd + 4, end));
                params.put(name, file);
            }
            start = end + 2;
        }
    }

    private static String attribute(String headers, String name) {
        int index = headers.indexOf(" " + name + "=\"");
        if (index < 0) {
            return null;
        }
        index += name.length() + 3;
        return headers.substring(index, headers.indexOf('"', index));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject error = new JSONObject();
        try {
            error.put("error", message);
        } catch (JSONException e) {
            // a string value always goes in
        }
        send(exchange, status, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- requests

    private JSONObject answer(int number, JSONObject params, JSONObject user, String baseUrl) throws JSONException, HttpError {
        JSONObject answer = new JSONObject();
        switch (number) {
            case 1: {
                JSONObject account = find(users, "email", params.getString("email"));
                if (account == null || !account.optString("password").equals(params.getString("password"))) {
                    // 403, not 401: the app reads 401 as an expired session.
                    throw new HttpError(403, "Wrong email or password");
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, account.getString("id"));
                answer.put("token", token);
                answer.put("user", publicUser(account));
                break;
            }
            case 2:
                answer.put("user", publicUser(user));
                break;
            case 3: {
                JSONArray caredSet = new JSONArray();
                String caregiverId = params.getString("caregiver_id");
                for (JSONObject person : users) {
                    if (contains(person.optJSONArray("caregivers"), caregiverId)) {
                        caredSet.put(publicUser(person));
                    }
                }
                answer.put("caredSet", caredSet);
                break;
            }
            case 4: {
                JSONArray caregiverSet = new JSONArray();
                JSONObject cared = find(users, "id", params.getString("cared_id"));
                JSONArray ids = cared == null ? null : cared.optJSONArray("caregivers");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject caregiver = find(users, "id", ids.getString(i));
                    JSONObject entry = new JSONObject();
                    entry.put("id", caregiver.getString("id"));
                    entry.put("first_name", caregiver.getString("first_name"));
                    entry.put("last_name", caregiver.getString("last_name"));
                    caregiverSet.put(entry);
                }
                answer.put("caregiverSet", caregiverSet);
                break;
            }
            case 5: {
                List<String> codes = CATEGORIES.get(params.getString("notification_types"));
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject notification : notifications) {
                    if (notification.getString("cared_id").equals(params.getString("cared_id"))
                            && (codes == null || codes.contains(notification.getString("type")))) {
                        found.add(notification);
                    }
                }
                found.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
                int offset = params.getInt("offset");
                int limit = params.getInt("limit");
                JSONArray page = new JSONArray();
                for (int i = offset; i < found.size() && i < offset + limit; i++) {
                    page.put(found.get(i));
                }
                answer.put("notifications", page);
                break;
            }
            case 6: {
                int good = 0;
                int bad = 0;
                for (JSONObject notification : notifications) {
                    if (notification.getString("cared_id").equals(params.getString("cared_id"))) {
                        String type = notification.getString("type");
                        if (type.equals("CAVA") || type.endsWith("BON")) {
                            good++;
                        } else if (type.equals("CAVAPAS") || type.endsWith("BAD")) {
                            bad++;
                        }
                    }
                }
                JSONObject indicators = new JSONObject();
                indicators.put("BON", String.valueOf(good));
                indicators.put("BAD", String.valueOf(bad));
                answer.put("indicators", indicators);
                break;
            }
            case 8: {
                JSONObject notification = new JSONObject();
                notification.put("id", newId());
                notification.put("cared_id", params.getString("cared_id"));
                notification.put("type", params.getString("type"));
                notification.put("created_at", format(new Date()));
                notification.put("issuer_id", params.getString("from_id"));
                notification.put("issuer_label", params.getString("from_label"));
                notification.put("message", params.optString("message"));
                // a follow-up book note's addressee; absent keys stay absent
                notification.put("addressee_id", params.opt("addressee_id"));
                notification.put("addressee_label", params.opt("addressee_label"));
                notifications.add(notification);
                answer.put("notification", notification);
                break;
            }
            case 10: {
                JSONObject registration = new JSONObject();
                registration.put("user_id", user.getString("id"));
                registration.put("topic", params.getString("topic"));
                pushTokens.put(params.getString("token"), registration);
                break;
            }
            case 11:
                pushTokens.remove(params.getString("token"));
                break;
            case 13: {
                JSONObject file = params.getJSONObject("photo");
                String caredId = params.getString("cared_id");
                JSONObject media = deviceOf(caredId, "CTV");
                if (media == null) {
                    throw new HttpError(400, "No media module for " + caredId);
                }
                String name = "photo-" + newId() + (file.getString("type").equals("image/png") ? ".png" : ".jpg");
                putFile("/media/photos/" + name, (byte[]) file.get("data"), file.getString("type"));
                JSONObject photo = new JSONObject();
                photo.put("cared_id", caredId);
                photo.put("mediaModule_id", media.getString("id"));
                photo.put("name", name);
                photo.put("annotation", JSONObject.NULL);
                photo.put("uploaded_at", format(new Date()));
                photos.add(photo);
                answer.put("name", name);
                break;
            }
            case 14: {
                JSONObject file = params.getJSONObject("audio");
                String caredId = params.getString("cared_id");
                JSONObject transmitter = audioTransmitterOf(caredId);
                if (transmitter == null) {
                    throw new HttpError(400, "No audio transmitter for " + caredId);
                }
                String filename = file.getString("filename");
                String name = "audio-" + newId() + filename.substring(Math.max(0, filename.lastIndexOf('.')));
                putFile("/media/audio/" + name, (byte[]) file.get("data"), file.getString("type"));
                JSONObject audio = new JSONObject();
                audio.put("cared_id", caredId);
                audio.put("transmitterId", transmitter.getString("id"));
                audio.put("name", name);
                audio.put("uploadedAt", format(new Date()));
                audioMessages.add(audio);
                answer.put("name", name);
                break;
            }
            case 15: {
                JSONArray list = new JSONArray();
                for (JSONObject device : devices) {
                    if (device.getString("cared_id").equals(params.getString("cared_id"))) {
                        list.put(device);
                    }
                }
                answer.put("devices", list);
                break;
            }
            case 16: {
                JSONObject media = deviceOf(params.getString("cared_id"), "CTV");
                if (media == null) {
                    throw new HttpError(400, "No media module for " + params.getString("cared_id"));
                }
                JSONObject message = new JSONObject();
                message.put("mediaModule_id", media.getString("id"));
                message.put("message", params.getString("message"));
                message.put("sent_at", format(new Date()));
                textMessages.add(message);
                break;
            }
            case 17: {
                Map<String, JSONArray> groups = new HashMap<>();
                JSONArray photoList = new JSONArray();
                for (JSONObject photo : photos) {
                    if (photo.getString("cared_id").equals(params.getString("cared_id"))) {
                        String moduleId = photo.getString("mediaModule_id");
                        if (!groups.containsKey(moduleId)) {
                            JSONObject group = new JSONObject();
                            group.put("mediaModule_id", moduleId);
                            group.put("photos", new JSONArray());
                            groups.put(moduleId, group.getJSONArray("photos"));
                            photoList.put(group);
                        }
                        JSONObject entry = new JSONObject();
                        entry.put("uri", baseUrl + "/media/photos/" + photo.getString("name"));
                        entry.put("name", photo.getString("name"));
                        entry.put("annotation", photo.get("annotation"));
                        groups.get(moduleId).put(entry);
                    }
                }
                answer.put("photoList", photoList);
                break;
            }
            case 18:
            case 21: {
                String moduleId = params.getString(number == 18 ? "mediaModule_id" : "cleftvusbId");
                JSONObject photo = null;
                for (JSONObject candidate : photos) {
                    if (candidate.getString("name").equals(params.getString("fileName"))
                            && candidate.getString("mediaModule_id").equals(moduleId)) {
                        photo = candidate;
                    }
                }
                if (photo == null) {
                    throw new HttpError(404, "No photo " + params.getString("fileName"));
                }
                if (number == 18) {
                    photos.remove(photo);
                    files.remove("/media/photos/" + photo.getString("name"));
                } else {
                    Object annotation = params.opt("annotation");
                    photo.put("annotation", annotation == null || "null".equals(annotation) ? JSONObject.NULL : annotation);
                }
                break;
            }
            case 19: {
                Map<String, JSONArray> groups = new HashMap<>();
                JSONArray list = new JSONArray();
                // newest first, as the app lists them as they come
                List<JSONObject> newestFirst = new ArrayList<>(audioMessages);
                newestFirst.sort((a, b) -> b.optString("uploadedAt").compareTo(a.optString("uploadedAt")));
                for (JSONObject audio : newestFirst) {
                    if (audio.getString("cared_id").equals(params.getString("cared_id"))) {
                        String transmitterId = audio.getString("transmitterId");
                        if (!groups.containsKey(transmitterId)) {
                            JSONObject group = new JSONObject();
                            group.put("transmitterId", transmitterId);
                            group.put("audioMessages", new JSONArray());
                            groups.put(transmitterId, group.getJSONArray("audioMessages"));
                            list.put(group);
                        }
                        JSONObject entry = new JSONObject();
                        entry.put("uri", baseUrl + "/media/audio/" + audio.getString("name"));
                        entry.put("uploadedAt", audio.getString("uploadedAt"));
                        entry.put("name", audio.getString("name"));
                        groups.get(transmitterId).put(entry);
                    }
                }
                answer.put("audioMessageList", list);
                break;
            }
            case 20: {
                JSONObject audio = null;
                for (JSONObject candidate : audioMessages) {
                    if (candidate.getString("name").equals(params.getString("fileName"))
                            && candidate.getString("cared_id").equals(params.getString("cared_id"))) {
                        audio = candidate;
                    }
                }
                if (audio == null) {
                    throw new HttpError(404, "No audio message " + params.getString("fileName"));
                }
                audioMessages.remove(audio);
                files.remove("/media/audio/" + audio.getString("name"));
                break;
            }
            case 22: {
                List<JSONObject> history = history(params.getString("id"));
                Date start = parse(params.getString("start_date"));
                Date end = parse(params.getString("end_date"));
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject fix : history) {
                    Date time = parse(fix.getString("TIME"));
                    if (!time.before(start) && !time.after(end)) {
                        found.add(fix);
                    }
                }
                found.sort((a, b) -> a.optString("TIME").compareTo(b.optString("TIME")));
                answer.put("locations", new JSONArray(found));
                break;
            }
            case 23: {
                JSONObject device = find(devices, "id", params.getString("id"));
                List<JSONObject> history = history(params.getString("id"));
                JSONObject last = device.optJSONObject("last_location");
                JSONObject fix = new JSONObject();
                fix.put("id", newId());
                fix.put("INDEX", history.size() + 1);
                fix.put("ACCURACY", 0);
                fix.put("ALARME", false);
                fix.put("TIME", format(new Date()));
                // The device answers from near its last position.
                fix.put("LATITUDE", last.getDouble("LATITUDE") + 0.0005);
                fix.put("LONGITUDE", last.getDouble("LONGITUDE") + 0.0005);
                history.add(fix);
                device.put("last_location", fix);
                device.put("seen_at", fix.getString("TIME"));
                break;
            }
            case 26: {
                JSONArray list = new JSONArray();
                for (JSONObject beacon : beacons) {
                    if (!user.optString("customer").isEmpty() && beacon.getString("customer").equals(user.optString("customer"))) {
                        list.put(beacon);
                    }
                }
                answer.put("beacons", list);
                break;
            }
            case 27: {
                if (user.optString("customer").isEmpty() || !user.optBoolean("is_admin_beacons")) {
                    throw new HttpError(403, "Not a beacon administrator");
                }
                JSONObject sent = params.getJSONObject("beacon");
                JSONObject beacon = new JSONObject();
                beacon.put("id", newId());
                beacon.put("customer", user.getString("customer"));
                beacon.put("type", "BEA");
                beacon.put("vid", "");
                beacon.put("UUID", sent.getString("uuid"));
                beacon.put("TYPE", sent.getString("type"));
                beacon.put("ROOM", sent.getString("room"));
                beacon.put("LATITUDE", sent.getDouble("latitude"));
                beacon.put("LONGITUDE", sent.getDouble("longitude"));
                beacon.put("ADDRESS", sent.getString("address"));
                beacons.add(beacon);
                answer.put("beacon", beacon);
                break;
            }
        }
        return answer;
    }

    private List<JSONObject> history(String deviceId) throws HttpError {
        List<JSONObject> history = locations.get(deviceId);
        if (history == null) {
            throw new HttpError(404, "No device " + deviceId);
        }
        return history;
    }

    private JSONObject deviceOf(String caredId, String type) throws JSONException {
        for (JSONObject device : devices) {
            if (device.getString("cared_id").equals(caredId) && device.getString("type").equals(type)) {
                return device;
            }
        }
        return null;
    }

    /** The first transmitter of the Luna 4, 4 US, IP, 3G or 3G US families (vid ranges). */
    private JSONObject audioTransmitterOf(String caredId) throws JSONException {
        for (JSONObject device : devices) {
            if (device.getString("cared_id").equals(caredId) && device.getString("type").equals("TW")) {
                int family = Integer.parseInt(device.getString("vid").substring(0, 2), 16);
                if (family == 0x05 || (family >= 0x40 && family <= 0x49) || (family >= 0x70 && family <= 0x79)
                        || (family >= 0x90 && family <= 0x99) || (family >= 0xA0 && family <= 0xA9)) {
                    return device;
                }
            }
        }
        return null;
    }

    private static JSONObject publicUser(JSONObject account) throws JSONException {
        JSONObject user = new JSONObject(account.toString());
        user.remove("password");
        user.remove("caregivers");
        return user;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject object : list) {
            if (value.equals(object.optString(key, null))) {
                return object;
            }
        }
        return null;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String format(Date date) {
        return dateFormat().format(date);
    }

    static Date parse(String date) throws HttpError {
        try {
            return dateFormat().parse(date);
        } catch (ParseException e) {
            throw new HttpError(400, "Bad date " + date);
        }
    }

    // ---------------------------------------------------------------- files

    private synchronized void putFile(String path, byte[] data, String type) {
        files.put(path, data);
        fileTypes.put(path, type);
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        byte[] data;
        String type;
        synchronized (this) {
            data = files.get(path);
            type = fileTypes.get(path);
            if (data == null && path.startsWith("/images/avatars/") && path.endsWith(".png")
                    && find(users, "id", path.substring(16, path.length() - 4)) != null) {
                data = png(96, 96, "8E8CD8");
                type = "image/png";
            }
        }
        if (data == null && path.startsWith("/images/default/") && path.endsWith(".png")) {
            data = png(64, 64, "B0BEC5");
            type = "image/png";
        }
        if (data == null && path.equals("/privacy")) {
            data = ("<!DOCTYPE html><html lang=\"fr\"><head><meta charset=\"utf-8\"><title>Confidentialité</title></head>"
                    + "<body><h1>Politique de confidentialité</h1><p>Les données des personnes aidées, de leurs aidants "
                    + "et de leurs objets connectés servent au seul suivi de la personne aidée. Elles ne sont "
                    + "transmises à aucun tiers.</p></body></html>").getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        }
        if (data == null) {
            sendError(exchange, 404, "No file " + path);
        } else {
            send(exchange, 200, type, data);
        }
    }

    /** A solid-colour PNG, colour as RRGGBB. */
    static byte[] png(int width, int height, String color) {
        int rgb = Integer.parseInt(color, 16);
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        putInt(header, 0, width);
        putInt(header, 4, height);
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.write(length, 0, 4);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] crcBytes = new byte[4];
        putInt(crcBytes, 0, (int) crc.getValue());
        out.write(crcBytes, 0, 4);
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
    }

    /** A WAV file of silence: 8 kHz, 8-bit, mono. */
    static byte[] wav(int seconds) {
        int samples = 8000 * seconds;
        byte[] wav = new byte[44 + samples];
        byte[] header = ("RIFF    WAVEfmt ").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, wav, 0, 16);
        putLittle(wav, 4, 36 + samples);
        putLittle(wav, 16, 16);
        wav[20] = 1;                       // PCM
        wav[22] = 1;                       // mono
        putLittle(wav, 24, 8000);          // sample rate
        putLittle(wav, 28, 8000);          // byte rate
        wav[32] = 1;                       // block align
        wav[34] = 8;                       // bits per sample
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, wav, 36, 4);
        putLittle(wav, 40, samples);
        Arrays.fill(wav, 44, wav.length, (byte) 128);
        return wav;
    }

    private static void putLittle(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >> 8);
        bytes[offset + 2] = (byte) (value >> 16);
        bytes[offset + 3] = (byte) (value >> 24);
    }
}
