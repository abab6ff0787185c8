/*
 * Replacement for the place SDK's server, under /places: the organization places, the user's
 * private points of interest and profile, read from stubs/data on each request; and the devices'
 * push details, checked, kept by token and read back.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlacesServer {
    private static final Gson GSON = new Gson();
    private static final Map<String, JsonObject> PUSH_DETAILS = new LinkedHashMap<String, JsonObject>();

    private PlacesServer() {
    }

    static void register(HttpServer server) {
        server.createContext("/places/organizationplaces", list("places-organization.json"));
        server.createContext("/places/pointsofinterest", list("places-pointsofinterest.json"));
        server.createContext("/places/profile", list("places-profile.json"));
        server.createContext("/places/pushdetail", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                pushDetail(exchange);
            }
        });
    }

    /** POST stores a detail whose platform is android or ios and whose token is set; GET lists them,
     * the latest upload last. */
    private static void pushDetail(HttpExchange exchange) throws IOException {
        synchronized (PUSH_DETAILS) {
            if ("GET".equals(exchange.getRequestMethod())) {
                StubServer.send(exchange, 200, "application/json", GSON.toJson(PUSH_DETAILS.values()));
                return;
            }
            JsonObject detail;
            try {
                detail = GSON.fromJson(StubServer.body(exchange), JsonObject.class);
            } catch (JsonParseException e) {
                detail = null;
            }
            if (detail == null || !detail.has("platform") || !detail.has("token")
                    || !Arrays.asList("android", "ios").contains(detail.get("platform").getAsString())
                    || detail.get("token").getAsString().isEmpty()) {
                StubServer.send(exchange, 400, "text/plain", "platform and token required");
                return;
            }
            // the latest upload goes last
            PUSH_DETAILS.remove(detail.get("token").getAsString());
            PUSH_DETAILS.put(detail.get("token").getAsString(), detail);
            StubServer.send(exchange, 200, "application/json", GSON.toJson(detail));
        }
    }

    private static HttpHandler list(final String file) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"GET".equals(exchange.getRequestMethod())) {
                    StubServer.send(exchange, 405, "text/plain", "GET only");
                } else {
                    StubServer.send(exchange, 200, "application/json", StubServer.read(file));
                }
            }
        };
    }
}
