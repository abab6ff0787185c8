/*
 * Replacement for the coupon SDK's offers server and app-event server (which can't be had), under
 * /offers on the loopback StubServer, with offers, key pairs and adult channels from
 * stubs/data/offers-data.json and plain placeholder images stubs/data/offers-*.png.
 *
 * Every call under /offers/v2 (offers server) and /offers/events (app-event server) must carry a
 * good authSignature: HMAC-SHA1, with the secret of the "identifier" key, over the URL text before
 * "&authSignature=". Consumers live in memory:
 *   POST consumer                         -> {"consumer_identity"}, one per udid, keeps locHistory
 *   GET|PUT consumer/{id}                 -> {"consumer": ...} (PUT merges the body into "profile")
 *   GET {id}/offers[?channel_code=geotargeted] -> {"Offers": [...]} (geotargeted: near lat/lon)
 *   POST {id}/offers {"offerList"}, POST {id}/offers/{offerId}  adds offers to the consumer
 *   GET {id}/offers/{offerId}             -> the offer, {"offerId": 0} when unknown or spent
 *   PUT {id}/offers/{offerId} {"state"}   VIEWED, PRESENTED, DONE -> {"kmstateresp": [...]}
 *   POST {id}/push, GET {id}/passbook/{offerId}, POST {id}/fence
 *   POST events/{id}/appevent/{type}      pushreg, fencein, fenceout, optin_tobacco, optin_alcohol
 *                                         (an opt-in body: {"opted": true|false, "birthday": ...})
 *   GET events/{id}/aoContent/channels    -> {"channels": [...]} of the categories opted in
 * Pages: /offers/terms, /offers/adult?channelCode=&udid=&lat=&lon=, /offers/ads/{name}; images
 * /offers/img/{name}.png. Paths in the data that start with /offers/ are answered as full URLs.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OffersServer {
    private static final String[] STATES = {"VIEWED", "PRESENTED", "DONE"};
    private static final Map<String, JSONObject> consumers = new ConcurrentHashMap<String, JSONObject>();
    private static JSONObject data;

    private OffersServer() {
    }

    static void register(HttpServer server) {
        server.createContext("/offers/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, error(String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
    }

    private static synchronized JSONObject data() throws IOException, JSONException {
        if (data == null) {
            data = new JSONObject(StubServer.read("offers-data.json"));
        }
        return data;
    }

    private static void handle(HttpExchange ex) throws IOException, JSONException {
        String[] path = ex.getRequestURI().getPath().substring("/offers/".length()).split("/");
        Map<String, String> query = StubServer.params(ex.getRequestURI().getRawQuery());
        switch (path[0]) {
            case "img":
                Path image = StubServer.data("offers-" + path[path.length - 1]);
                if (path.length == 2 && path[1].matches("[a-z]+\\.png") && Files.exists(image)) {
                    StubServer.send(ex, 200, "image/png", Files.readAllBytes(image));
                } else {
                    page(ex, 404, "Not found", "No such image.");
                }
                return;
            case "terms":
                page(ex, 200, "Terms of use", "Offers are valid while supplies last, one per visit, "
                        + "at participating stores. Adult offers are for adults 21 and over.");
                return;
            case "ads":
                page(ex, 200, "Advertiser page", "Offer page " + path[path.length - 1] + ".");
                return;
            case "adult":
                JSONObject channel = channel("channel_code", query.get("channelCode"));
                if (channel == null || query.get("udid") == null) {
                    page(ex, 404, "Not found", "No such adult offer channel.");
                } else {
                    page(ex, 200, channel.getString("adult_headline"), channel.getString("adult_subheadline")
                            + "</p><ul><li>" + channel.getJSONArray("offers").join("</li><li>").replace("\"", "")
                            + "</li></ul><p>Near " + query.get("lat") + ", " + query.get("lon"));
                }
                return;
            case "v2":
            case "events":
                if (!signed(ex)) {
                    reply(ex, 401, error("bad authSignature"));
                } else if (path[0].equals("v2")) {
                    offers(ex, path, query);
                } else {
                    events(ex, path);
                }
                return;
            default:
                reply(ex, 404, error("unknown path"));
        }
    }

    private static boolean signed(HttpExchange ex) throws IOException, JSONException {
        String url = base(ex) + ex.getRequestURI().getRawPath()
                + "?" + ex.getRequestURI().getRawQuery();
        int at = url.lastIndexOf("&authSignature=");
        String secret = data().getJSONObject("keys").optString(
                String.valueOf(StubServer.params(ex.getRequestURI().getRawQuery()).get("identifier")), null);
        return at > 0 && secret != null && hmac(url.substring(0, at), secret).equals(url.substring(at + 15));
    }

    private static String hmac(String text, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The offers server: path[1..] after /offers/v2. */
    private static void offers(HttpExchange ex, String[] path, Map<String, String> query)
            throws IOException, JSONException {
        String method = ex.getRequestMethod();
        JSONObject body = json(ex);
        if (path[1].equals("consumer")) {
            if (path.length == 2 && method.equals("POST")) {
                reply(ex, 200, new JSONObject().put("consumer_identity", createConsumer(body)));
                return;
            }
            JSONObject consumer = path.length == 3 ? consumers.get(path[2]) : null;
            if (consumer == null) {
                reply(ex, 404, error("unknown consumer"));
                return;
            }
            synchronized (consumer) {
                if (method.equals("PUT")) {
                    for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        consumer.getJSONObject("profile").put(key, body.get(key));
                    }
                }
                reply(ex, 200, new JSONObject().put("consumer", new JSONObject(consumer.toString())));
            }
            return;
        }
        JSONObject consumer = consumers.get(path[1]);
        if (consumer == null || path.length < 3 || path.length > 4) {
            reply(ex, 404, error("unknown consumer or call"));
            return;
        }
        synchronized (consumer) {
            String what = path[2] + (path.length > 3 ? "/" : "") + " " + method;
            JSONObject offer = path.length > 3 ? offer(path[3]) : null;
            boolean spent = offer != null && !offer.getBoolean("is_multi")
                    && "DONE".equals(consumer.getJSONObject("states").optString(path[3]));
            switch (what) {
                case "offers GET":
                    reply(ex, 200, new JSONObject().put("Offers", list(ex, consumer, query)));
                    return;
                case "offers POST":
                    JSONArray wanted = body.optJSONArray("offerList");
                    JSONArray added = new JSONArray();
                    JSONArray unknown = new JSONArray();
                    for (int i = 0; wanted != null && i < wanted.length(); i++) {
                        String id = wanted.getString(i);
                        (offer(id) != null && add(consumer, id) ? added : unknown).put(id);
                    }
                    reply(ex, wanted == null ? 400 : 200, new JSONObject().put("added", added).put("unknown", unknown));
                    return;
                case "offers/ GET":
                    reply(ex, 200, offer == null || spent ? new JSONObject().put("offerId", 0) : shown(ex, offer));
                    return;
                case "offers/ POST":
                    if (offer == null) {
                        reply(ex, 404, error("unknown offer"));
                    } else {
                        add(consumer, path[3]);
                        reply(ex, 200, new JSONObject().put("offerId", offer.getLong("offerId")).put("added", true));
                    }
                    return;
                case "offers/ PUT":
                    String state = body.optString("state");
                    if (offer == null) {
                        reply(ex, 404, error("unknown offer"));
                    } else if (!Arrays.asList(STATES).contains(state)) {
                        reply(ex, 400, error("unknown state " + state));
                    } else if (spent) {
                        reply(ex, 409, error("offer already redeemed"));
                    } else {
                        consumer.getJSONObject("states").put(path[3], state);
                        reply(ex, 200, new JSONObject().put("kmstateresp", new JSONArray().put(assets(ex, offer, state))));
                    }
                    return;
                case "passbook/ GET":
                    if (offer == null || spent) {
                        reply(ex, 404, error("no such offer"));
                    } else {
                        reply(ex, 200, new JSONObject().put("passbook", new JSONObject()
                                .put("serialNumber", path[1] + "-" + path[3])
                                .put("description", offer.getString("offerTitle"))
                                .put("barcode", offer.getJSONArray("redemption").get(0))));
                    }
                    return;
                case "push POST":
                    record(ex, consumer, "push", body, "device_id", "platform");
                    return;
                case "fence POST":
                    record(ex, consumer, "fence", body, "fenceEvent", "fenceId", "fenceName");
                    return;
                default:
                    reply(ex, 404, error("unknown call " + what));
            }
        }
    }

    /** The app-event server: path[1..] after /offers/events. */
    private static void events(HttpExchange ex, String[] path) throws IOException, JSONException {
        JSONObject consumer = consumers.get(path[1]);
        if (consumer == null || path.length != 4) {
            reply(ex, 404, error("unknown consumer or call"));
            return;
        }
        synchronized (consumer) {
            if (path[2].equals("aoContent") && path[3].equals("channels")) {
                JSONArray channels = new JSONArray();
                JSONArray all = data().getJSONArray("channels");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject channel = new JSONObject(all.getJSONObject(i).toString());
                    if (consumer.getJSONObject("optins").optBoolean(channel.getString("category"))) {
                        channel.remove("offers");
                        channels.put(channel);
                    }
                }
                reply(ex, 200, new JSONObject(local(ex, new JSONObject().put("channels", channels).toString())));
                return;
            }
            JSONObject body = json(ex);
            String type = path[3];
            if (!path[2].equals("appevent")) {
                reply(ex, 404, error("unknown call"));
            } else if (type.equals("pushreg")) {
                record(ex, consumer, type, body, "device_id");
            } else if (type.equals("fencein") || type.equals("fenceout")) {
                record(ex, consumer, type, body, "fenceId", "fenceName");
            } else if (type.startsWith("optin_") && channel("category", type.substring(6)) != null
                    && body.has("opted")) {
                consumer.getJSONObject("optins").put(type.substring(6), body.optBoolean("opted"));
                if (body.has("birthday")) {
                    consumer.getJSONObject("profile").put("birthday", body.get("birthday"));
                }
                record(ex, consumer, type, body);
            } else {
                reply(ex, 400, error("unknown event " + type));
            }
        }
    }

    private static String createConsumer(JSONObject body) throws JSONException {
        String udid = body.optString("udid");
        JSONObject consumer = null;
        for (JSONObject known : consumers.values()) {
            if (!udid.isEmpty() && udid.equals(known.getString("udid"))) {
                consumer = known;
            }
        }
        if (consumer == null) {
            consumer = new JSONObject().put("consumer_identity", UUID.randomUUID().toString()).put("udid", udid)
                    .put("locHistory", new JSONArray()).put("profile", new JSONObject())
                    .put("states", new JSONObject()).put("added", new JSONArray())
                    .put("optins", new JSONObject()).put("events", new JSONArray());
            consumers.put(consumer.getString("consumer_identity"), consumer);
        }
        synchronized (consumer) {
            JSONArray history = body.optJSONArray("locHistory");
            for (int i = 0; history != null && i < history.length(); i++) {
                consumer.getJSONArray("locHistory").put(history.get(i));
            }
        }
        return consumer.getString("consumer_identity");
    }

    /** The consumer's offers: not spent; geotargeted ones only near lat/lon or when added. */
    private static JSONArray list(HttpExchange ex, JSONObject consumer, Map<String, String> query)
            throws IOException, JSONException {
        boolean geo = "geotargeted".equals(query.get("channel_code"));
        JSONArray offers = data().getJSONArray("offers");
        JSONArray result = new JSONArray();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            String id = String.valueOf(offer.getLong("offerId"));
            JSONObject where = offer.optJSONObject("location");
            boolean added = consumer.getJSONArray("added").toString().contains("\"" + id + "\"");
            boolean shown = geo ? where != null && !added && near(where, query) : where == null || added;
            if (shown && !(!offer.getBoolean("is_multi") && "DONE".equals(consumer.getJSONObject("states").optString(id)))) {
                result.put(shown(ex, offer));
            }
        }
        return result;
    }

    private static boolean near(JSONObject where, Map<String, String> query) throws JSONException {
        try {
            double lat1 = Math.toRadians(where.getDouble("lat"));
            double lat2 = Math.toRadians(Double.parseDouble(query.get("lat")));
            double dLat = lat2 - lat1;
            double dLon = Math.toRadians(Double.parseDouble(query.get("lon")) - where.getDouble("lon"));
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            return 2 * 6371000 * Math.asin(Math.sqrt(a)) <= where.getDouble("radius");
        } catch (NullPointerException | NumberFormatException e) {
            return false;
        }
    }

    private static boolean add(JSONObject consumer, String id) throws JSONException {
        if (!consumer.getJSONArray("added").toString().contains("\"" + id + "\"")) {
            consumer.getJSONArray("added").put(id);
        }
        return true;
    }

    private static JSONObject offer(String id) throws IOException, JSONException {
        JSONArray offers = data().getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            if (String.valueOf(offers.getJSONObject(i).getLong("offerId")).equals(id)) {
                return offers.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject channel(String key, String value) throws IOException, JSONException {
        JSONArray channels = data().getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getString(key).equals(value)) {
                return channels.getJSONObject(i);
            }
        }
        return null;
    }

    /** An offer as the list and detail screens read it, without the server's own fields. */
    private static JSONObject shown(HttpExchange ex, JSONObject offer) throws JSONException {
        JSONObject copy = new JSONObject(local(ex, offer.toString()));
        copy.remove("redemption");
        copy.remove("location");
        return copy;
    }

    /** The redemption answer: assets, and the first asset's symbology, text and barcode image. */
    private static JSONObject assets(HttpExchange ex, JSONObject offer, String state) throws JSONException {
        JSONArray assets = offer.getJSONArray("redemption");
        JSONObject first = assets.getJSONObject(0);
        Object image = JSONObject.NULL;
        for (int i = 0; i < assets.length(); i++) {
            if (!assets.getJSONObject(i).getString("BarcodeSymbology").equals("PLAINTEXT")) {
                image = base(ex) + "/offers/img/barcode.png";
            }
        }
        return new JSONObject().put("offerId", offer.getLong("offerId")).put("state", state)
                .put("redemptionAssets", assets).put("BarcodeSymbology", first.get("BarcodeSymbology"))
                .put("BarcodeDisplayString", first.get("BarcodeDisplayString")).put("BarcodeImage", image);
    }

    /** Keeps an event of the consumer when the body has the named fields. */
    private static void record(HttpExchange ex, JSONObject consumer, String type, JSONObject body, String... needed)
            throws IOException, JSONException {
        for (String key : needed) {
            if (!body.has(key)) {
                reply(ex, 400, error("missing " + key));
                return;
            }
        }
        JSONObject event = new JSONObject(body.toString()).put("event", type).put("time", System.currentTimeMillis());
        consumer.getJSONArray("events").put(event);
        reply(ex, 200, new JSONObject().put("recorded", event));
    }

    /** JSON text with its "/offers/..." paths (escaped or not) as full URLs of this server. */
    private static String local(HttpExchange ex, String text) {
        return text.replace("\"/offers/", "\"" + base(ex) + "/offers/").replace("\"\\/offers\\/", "\"" + base(ex) + "/offers/");
    }

    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static JSONObject json(HttpExchange ex) throws IOException {
        String text = StubServer.body(ex);
        try {
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        StubServer.send(ex, status, "application/json", body.toString());
    }

    private static void page(HttpExchange ex, int status, String title, String text) throws IOException {
        StubServer.send(ex, status, "text/html; charset=utf-8", "<html><head><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    }
}
