/*
 * Stand-in for the analytics SDK's server (an ad-attribution service): plain HTTP+JSON on
 * 127.0.0.1 for the paths io.selvedex.sdk.endpoint.ApiEndpoints names. It records every request
 * (method, path, query, body), answers what the run seeded (deferred deeplink, in-app campaigns,
 * action history, SDK status, HTTP status per path) and a plain success otherwise, and serves
 * generated PNG images under /images/ for seeded in-app campaigns.
 *
 * Seed (all keys optional):
 * {"deferredDeeplink": {"deeplink": "app://x", "extra": {...}},
 *  "inAppCampaigns": [...],             answered at inAppCampaignUrl as {"campaigns": [...]}; an image
 *                                       URL that starts with "/" is made absolute on this server
 *  "actionHistory": [...],              answered at actionHistoryListUrl as {"actionHistory": [...]};
 *                                       a DELETE under /api/v6/actionhistory/ empties it
 *  "sdkStatus": "active|pause|stop",    answered at configUrl as {"status": ...} (default "active")
 *  "statusCodes": {"POST /api/v1/users/profile": 500}}     fixed HTTP status for "METHOD path"
 */
package stubs.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.selvedex.sdk.endpoint.ApiEndpoints;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsServer {

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public JSONObject json() {
            try {
                return body.isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private JSONObject state = new JSONObject();

    private AnalyticsServer(HttpServer server) {
        this.server = server;
    }

    public static AnalyticsServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            AnalyticsServer s = new AnalyticsServer(http);
            http.createContext("/", s::handle);
            http.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "analytics-server");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the ApiEndpoints settings that the SDK reads at this server. */
    public void pointSettingsHere() {
        String base = url();
        ApiEndpoints.configUrl = base + "/sdk.config/%s/config.json";
        ApiEndpoints.inAppCampaignUrl = base + "/api/v6/inappmessage/campaigns/get";
        ApiEndpoints.deferredDeeplinkUrl = base + "/api/v6/deferred-deeplink2/%s";
        ApiEndpoints.bulkEventUrl = base + "/api/v6/event/bulk/%s";
        ApiEndpoints.gdprRequestUrl = base + "/api/opengdpr_requests";
        ApiEndpoints.actionHistoryListUrl = base + "/api/v6/ActionHistory/List";
        ApiEndpoints.actionHistoryDeviceUrl = base + "/api/v6/actionhistory/%s/device/%s";
        ApiEndpoints.actionHistoryUserUrl = base + "/api/v6/actionhistory/%s/user/%s";
        ApiEndpoints.profileUrl = base + "/api/v1/users/profile";
        ApiEndpoints.profileUpdateUrl = base + "/api/v1/users/profile/update";
        ApiEndpoints.ciUpdateUrl = base + "/api/v1/users/ci/update";
    }

    public synchronized void seed(JSONObject data) {
        try {
            state = new JSONObject(data.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests whose path contains the given text. */
    public List<Request> requests(String pathPart) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.contains(pathPart)) found.add(r);
        }
        return found;
    }

    /** Every event of every bulk upload, in order. */
    public List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        for (Request r : requests("/api/v6/event/bulk/")) {
            JSONArray array = r.json().optJSONArray("events");
            for (int i = 0; array != null && i < array.length(); i++) {
                events.add(array.optJSONObject(i));
            }
        }
        return events;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(method, path, exchange.getRequestURI().getQuery(), body));
        try {
            if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", png());
                return;
            }
            int code;
            String answer;
            synchronized (this) {
                code = state.optJSONObject("statusCodes") == null ? 200 : state.optJSONObject("statusCodes").optInt(method + " " + path, 200);
                answer = answer(method, path).toString();
            }
            send(exchange, code, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String method, String path) throws JSONException {
        if (path.startsWith("/api/v6/deferred-deeplink2/")) {
            JSONObject deferred = state.optJSONObject("deferredDeeplink");
            return deferred == null ? new JSONObject() : deferred;
        }
        if (path.equals("/api/v6/inappmessage/campaigns/get")) {
            JSONArray campaigns = state.optJSONArray("inAppCampaigns");
            // an image path such as "/images/a.png" (a seed file can't know the port) is made absolute
            for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
                JSONObject campaign = campaigns.getJSONObject(i);
                for (String key : new String[] {"portrait_image_url", "landscape_image_url"}) {
                    if (campaign.optString(key).startsWith("/")) campaign.put(key, url() + campaign.getString(key));
                }
            }
            return new JSONObject().put("campaigns", campaigns == null ? new JSONArray() : campaigns);
        }
        if (path.equals("/api/v6/ActionHistory/List")) {
            JSONArray history = state.optJSONArray("actionHistory");
            return new JSONObject().put("actionHistory", history == null ? new JSONArray() : history);
        }
        if (path.startsWith("/api/v6/actionhistory/") && method.equals("DELETE")) {
            state.put("actionHistory", new JSONArray());
            return new JSONObject().put("success", true);
        }
        if (path.startsWith("/sdk.config/")) {
            return new JSONObject().put("status", state.optString("sdkStatus", "active"));
        }
        return new JSONObject().put("success", true);
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, ((x / 8 + y / 8) % 2 == 0 ? Color.ORANGE : Color.DARK_GRAY).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
