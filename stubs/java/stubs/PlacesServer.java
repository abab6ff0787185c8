/*
 * Replacement for the place SDK's server, under /places: the organization places and the user's
 * private points of interest, read from stubs/data on each request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

public final class PlacesServer {

    private PlacesServer() {
    }

    static void register(HttpServer server) {
        server.createContext("/places/organizationplaces", list("places-organization.json"));
        server.createContext("/places/pointsofinterest", list("places-pointsofinterest.json"));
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
