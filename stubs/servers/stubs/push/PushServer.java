/*
 * Stand-in: a small working replacement for the push SDK's server (com.belnovex.android talks to
 * it through FPConstants.serverUrl). HTTP + JSON on 127.0.0.1, all state in memory: apps (key and
 * secret), registered devices with their tags, identity and flags, push messages, in-app campaigns,
 * and the opens, reads and checks it was told of. Every answer is computed from that state.
 *
 * Requests: POST /<operation> with a JSON body holding appkey, appsecret, device_id (and the
 * operation's fields). Answers: JSON {"code":"200","message":...,<payload>}; an unknown app key or
 * secret gives 401, an unregistered device 403, a missing field 400, an unknown item 404 (the HTTP
 * status is the same code). GET /img/... serves a small PNG for each image a campaign message names.
 *
 * Seed (all parts optional, each added to the state):
 * {"apps":[{"appkey":"k","appsecret":"s","app_name":"Demo"}],
 *  "devices":[{"appkey":"k","device_id":"other-phone","token":"t2","identity":"user-1"}],
 *  "messages":[{"tag":"1001","mode":"push","title":"Hi","msg":"Text","date":"2024-05-01 10:00:00",
 *               "img_link":"","link_url":"https://example.com"}],
 *  "campaigns":[{"c_idx":"1","c_title":"Spring","c_start_date":"2024-01-01 00:00:00",
 *                "c_end_date":"2099-12-31 23:59:59",
 *                "msgs":[{"m_idx":"11","vmode":"ps","m_title":"Sale","m_msg":"Today only",
 *                         "m_img_link":"/img/11.png","m_link_url":"https://example.com/sale",
 *                         "m_bgcolor":"#FFFFFF","m_fontcolor":"#000000","m_android_sound":""}]}]}
 * An m_img_link starting with "/" is served here and handed out as an absolute URL.
 */
package stubs.push;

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
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class PushServer {

    /** A refusal or error answer: its code and message. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final Map<String, JSONObject> apps = new LinkedHashMap<>();
    /** appkey + "/" + device_id → device (tags kept as a JSONObject tag → date). */
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<JSONObject> campaigns = new ArrayList<>();
    private final List<JSONObject> opens = new ArrayList<>();
    private final List<JSONObject> reads = new ArrayList<>();
    private final List<JSONObject> checks = new ArrayList<>();
    private final Set<String> images = new LinkedHashSet<>();

    private PushServer(HttpServer http) {
        this.http = http;
    }

    public static PushServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            PushServer server = new PushServer(http);
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void pointSettingsHere() {
        com.belnovex.android.FPConstants.serverUrl = url();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void seed(JSONObject data) {
        try {
            JSONArray list = data.optJSONArray("apps");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject app = list.getJSONObject(i);
                apps.put(app.getString("appkey"), app);
            }
            list = data.optJSONArray("devices");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject d = list.getJSONObject(i);
                JSONObject device = newDevice(d.getString("device_id")).put("token", d.getString("token"));
                if (d.has("identity")) {
                    device.put("identity", d.getString("identity"));
                }
                devices.put(d.getString("appkey") + "/" + d.getString("device_id"), device);
            }
            list = data.optJSONArray("messages");
            for (int i = 0; list != null && i < list.length(); i++) {
                messages.add(list.getJSONObject(i));
            }
            list = data.optJSONArray("campaigns");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject campaign = list.getJSONObject(i);
                JSONArray msgs = campaign.getJSONArray("msgs");
                for (int j = 0; j < msgs.length(); j++) {
                    String img = msgs.getJSONObject(j).optString("m_img_link");
                    if (img.startsWith("/")) {
                        images.add(img);
                    }
                }
                campaigns.add(campaign);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad push seed: " + e.getMessage(), e);
        }
    }

    /**
     * What the server holds and was told: {"devices":[...],"opens":[...],"reads":[...],"checks":[...]}.
     */
    public synchronized JSONObject state() {
        try {
            return new JSONObject()
                    .put("devices", new JSONArray(new JSONArray(devices.values()).toString()))
                    .put("opens", new JSONArray(opens))
                    .put("reads", new JSONArray(reads))
                    .put("checks", new JSONArray(checks));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                boolean known;
                synchronized (this) {
                    known = images.contains(path);
                }
                if (known) {
                    send(exchange, 200, "image/png", png(path.hashCode()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            JSONObject answer;
            int code = 200;
            try {
                JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                synchronized (this) {
                    answer = operate(path.substring(1), request);
                }
                answer.put("code", "200");
                if (!answer.has("message")) {
                    answer.put("message", "success");
                }
            } catch (Refusal r) {
                code = r.code;
                answer = new JSONObject().put("code", String.valueOf(r.code)).put("message", r.getMessage());
            }
            send(exchange, code, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, "application/json; charset=utf-8",
                    ("{\"code\":\"400\",\"message\":" + JSONObject.quote("bad request: " + e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject operate(String op, JSONObject req) throws Refusal, JSONException {
        String appkey = req.optString("appkey", null);
        JSONObject app = appkey == null ? null : apps.get(appkey);
        if (app == null || !app.optString("appsecret").equals(req.optString("appsecret", null))) {
            throw new Refusal(401, "unknown app key or secret");
        }
        String deviceId = req.optString("device_id", null);
        if (deviceId == null) {
            throw new Refusal(400, "device_id missing");
        }
        String deviceKey = appkey + "/" + deviceId;
        if (op.equals("device/register")) {
            String token = required(req, "token");
            JSONObject device = devices.get(deviceKey);
            if (device == null) {
                device = newDevice(deviceId);
                devices.put(deviceKey, device);
            }
            device.put("token", token).put("os", req.optString("os")).put("os_ver", req.optString("os_ver"))
                    .put("app_ver", req.optString("app_ver")).put("model", req.optString("model"));
            return new JSONObject().put("message", "device registered");
        }
        JSONObject device = devices.get(deviceKey);
        if (device == null) {
            throw new Refusal(403, "device not registered");
        }
        JSONObject tags = device.getJSONObject("tags");
        switch (op) {
            case "push/open": {
                String msgId = req.optString("msg_id", null);
                if (message(msgId, null) == null) {
                    throw new Refusal(404, "unknown message: " + msgId);
                }
                opens.add(new JSONObject().put("device_id", deviceId).put("msg_id", msgId).put("date", now()));
                return new JSONObject().put("message", "push opened");
            }
            case "tag/add":
                tags.put(required(req, "tag"), now());
                return new JSONObject();
            case "tag/remove": {
                String tag = required(req, "tag");
                if (tags.remove(tag) == null) {
                    throw new Refusal(404, "tag not set: " + tag);
                }
                return new JSONObject();
            }
            case "tag/remove_all":
                device.put("tags", new JSONObject());
                return new JSONObject();
            case "tag/device":
                return new JSONObject().put("tags", tagList(tags));
            case "tag/app": {
                Map<String, Integer> counts = new LinkedHashMap<>();
                for (JSONObject d : appDevices(appkey)) {
                    for (String tag : keys(d.getJSONObject("tags"))) {
                        counts.merge(tag, 1, Integer::sum);
                    }
                }
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Integer> e : counts.entrySet()) {
                    list.put(new JSONObject().put("tag", e.getKey()).put("device_count", e.getValue()));
                }
                return new JSONObject().put("tags", list);
            }
            case "identity/set":
                device.put("identity", required(req, "identity"));
                return new JSONObject();
            case "identity/remove":
                device.remove("identity");
                return new JSONObject();
            case "identity/unique": {
                String identity = required(req, "identity");
                int moved = 0;
                for (JSONObject d : appDevices(appkey)) {
                    if (d != device && identity.equals(d.optString("identity", null))) {
                        d.remove("identity");
                        moved++;
                        if (req.optBoolean("is_receive_message") && req.has("message")) {
                            d.getJSONArray("notices").put(new JSONObject().put("message", req.getString("message")).put("date", now()));
                        }
                    }
                }
                device.put("identity", identity);
                return new JSONObject().put("unbound_devices", moved);
            }
            case "device/alive":
                device.put("alive", requiredBoolean(req, "alive"));
                return new JSONObject();
            case "device/push_enable":
                device.put("push_enable", requiredBoolean(req, "enable"));
                return new JSONObject();
            case "device/ad_enable":
                device.put("ad_enable", requiredBoolean(req, "ad_enable"));
                return new JSONObject();
            case "device/info": {
                JSONObject info = new JSONObject(device.toString());
                info.put("tags", tagList(tags));
                return info;
            }
            case "report/app":
                return new JSONObject().put("app_name", app.optString("app_name"))
                        .put("device_count", appDevices(appkey).size()).put("push_count", messages.size());
            case "push/list":
                return new JSONObject().put("pushList", pushList(deviceId, 0, messages.size()));
            case "push/list_page": {
                int page = req.optInt("page", 0);
                int listcnt = req.optInt("listcnt", 0);
                if (page < 1 || listcnt < 1) {
                    throw new Refusal(400, "page and listcnt must be at least 1");
                }
                int from = Math.min((page - 1) * listcnt, messages.size());
                return new JSONObject().put("page", page).put("listcnt", listcnt).put("total", messages.size())
                        .put("pushList", pushList(deviceId, from, Math.min(from + listcnt, messages.size())));
            }
            case "push/content": {
                JSONObject message = message(req.optString("tag", null), req.optString("mode", null));
                if (message == null) {
                    throw new Refusal(404, "unknown push content");
                }
                return new JSONObject(message.toString()).put("opened", opened(deviceId, message.getString("tag")));
            }
            case "msg/read":
            case "msg/check": {
                String cIdx = req.optString("c_idx", null);
                String mIdx = req.optString("m_idx", null);
                if (!campaignMessageExists(cIdx, mIdx)) {
                    throw new Refusal(404, "unknown campaign message");
                }
                (op.equals("msg/read") ? reads : checks).add(new JSONObject().put("device_id", deviceId)
                        .put("c_idx", cIdx).put("m_idx", mIdx).put("date", now()));
                return new JSONObject();
            }
            case "campaigns": {
                JSONArray list = new JSONArray();
                for (JSONObject c : campaigns) {
                    JSONObject copy = new JSONObject(c.toString());
                    JSONArray msgs = copy.getJSONArray("msgs");
                    for (int j = 0; j < msgs.length(); j++) {
                        JSONObject m = msgs.getJSONObject(j);
                        if (m.optString("m_img_link").startsWith("/")) {
                            m.put("m_img_link", url() + m.getString("m_img_link"));
                        }
                    }
                    list.put(copy);
                }
                return new JSONObject().put("campaigns", list);
            }
            default:
                throw new Refusal(404, "unknown operation: " + op);
        }
    }

    private static JSONObject newDevice(String deviceId) throws JSONException {
        return new JSONObject().put("device_id", deviceId).put("reg_date", now())
                .put("alive", true).put("push_enable", true).put("ad_enable", true)
                .put("tags", new JSONObject()).put("notices", new JSONArray());
    }

    private static String required(JSONObject req, String name) throws Refusal {
        String value = req.optString(name, null);
        if (value == null || value.isEmpty()) {
            throw new Refusal(400, name + " missing");
        }
        return value;
    }

    private static boolean requiredBoolean(JSONObject req, String name) throws Refusal {
        Object value = req.opt(name);
        if (!(value instanceof Boolean)) {
            throw new Refusal(400, name + " missing");
        }
        return (Boolean) value;
    }

    private List<JSONObject> appDevices(String appkey) {
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : devices.entrySet()) {
            if (e.getKey().startsWith(appkey + "/")) {
                list.add(e.getValue());
            }
        }
        return list;
    }

    private JSONObject message(String tag, String mode) {
        for (JSONObject m : messages) {
            if (m.optString("tag").equals(tag) && (mode == null || m.optString("mode").equals(mode))) {
                return m;
            }
        }
        return null;
    }

    private boolean opened(String deviceId, String tag) throws JSONException {
        for (JSONObject open : opens) {
            if (open.getString("device_id").equals(deviceId) && open.getString("msg_id").equals(tag)) {
                return true;
            }
        }
        return false;
    }

    private JSONArray pushList(String deviceId, int from, int to) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject m : messages.subList(from, to)) {
            list.put(new JSONObject(m.toString()).put("opened", opened(deviceId, m.getString("tag"))));
        }
        return list;
    }

    private boolean campaignMessageExists(String cIdx, String mIdx) throws JSONException {
        for (JSONObject c : campaigns) {
            JSONArray msgs = c.getJSONArray("msgs");
            for (int j = 0; c.optString("c_idx").equals(cIdx) && j < msgs.length(); j++) {
                if (msgs.getJSONObject(j).optString("m_idx").equals(mIdx)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        o.keys().forEachRemaining(list::add);
        return list;
    }

    private static JSONArray tagList(JSONObject tags) throws JSONException {
        JSONArray list = new JSONArray();
        for (String tag : keys(tags)) {
            list.put(new JSONObject().put("tag", tag).put("date", tags.getString(tag)));
        }
        return list;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** A 16x16 single-colour PNG (colour from the seed value), built with java.util.zip. */
    private static byte[] png(int seed) throws IOException {
        int size = 16;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (1 + size * 3) + 1 + x * 3;
                raw[at] = (byte) (seed >> 16);
                raw[at + 1] = (byte) (seed >> 8);
                raw[at + 2] = (byte) seed;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            idat.write(chunk, 0, deflater.deflate(chunk));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        pngChunk(out, "IDAT", idat.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
