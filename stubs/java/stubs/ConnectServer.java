/*
 * Replacement for the activity-tracker connect server, under /connect. Apps and their tokens and the
 * food list come from stubs/data/connect-data.json. It hands out the connect page (discovery), keeps
 * each app user's connection (the complete page, the tracker's authorize page, the fitness upload),
 * stores the days uploaded for the user and computes the activity and interval reports from them.
 * The SDK derives the complete and mobile pages from the connect page's address by putting
 * "complete" and "mobile" for every "connect" in it, so those two pages are /complete and /mobile.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ConnectServer {
    private static final String JSON = "application/json";
    private static final String HTML = "text/html; charset=utf-8";
    private static final Gson GSON = new Gson();
    /** Users by app name and guid. */
    private static final Map<String, User> users = new HashMap<String, User>();

    private ConnectServer() {
    }

    private static final class User {
        String tracker;
        String platformId;
        final TreeMap<String, Map<String, Object>> days = new TreeMap<String, Map<String, Object>>();
    }

    public static void register(HttpServer server) {
        server.createContext("/connect", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    api(exchange);
                } catch (RuntimeException e) {
                    StubServer.send(exchange, 400, JSON, "{\"error\":\"" + e.getMessage() + "\"}");
                }
            }
        });
        server.createContext("/complete", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> q = StubServer.params(exchange.getRequestURI().getRawQuery());
                String app = app("writeToken", q.get("token"));
                if (app == null || q.get("guid") == null) {
                    StubServer.send(exchange, 401, HTML, page("Not allowed", ""));
                    return;
                }
                String tracker = q.containsKey("tracker") ? q.get("tracker") : "web";
                synchronized (users) {
                    user(app, q.get("guid")).tracker = tracker;
                }
                StubServer.send(exchange, 200, HTML, page("Connected", "Your " + tracker + " tracker is connected."));
            }
        });
        server.createContext("/mobile", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.send(exchange, 200, HTML, page("Google Fit", "Reading your activity from Google Fit..."));
            }
        });
    }

    private static void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StubServer.params(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/connect/discover")) {
            if (app("writeToken", exchange.getRequestHeaders().getFirst("X-Auth-Token")) == null) {
                StubServer.send(exchange, 401, JSON, "{\"error\":\"unknown token\"}");
                return;
            }
            StubServer.send(exchange, 200, JSON, "{\"connect\":{\"uri\":\"" + base + "/connect\"},"
                    + "\"disconnect\":{\"uri\":\"" + base + "/connect/disconnect\"}}");
        } else if (path.equals("/connect") || path.equals("/connect/fitbit/authorize")) {
            String app = app("writeToken", q.get("token"));
            if (app == null || q.get("guid") == null) {
                StubServer.send(exchange, 401, HTML, page("Not allowed", ""));
                return;
            }
            String who = "?guid=" + encode(q.get("guid")) + "&token=" + encode(q.get("token"));
            if (path.equals("/connect")) {
                StubServer.send(exchange, 200, HTML, page("Connect " + app,
                        "<a href=\"" + base + "/mobile" + who + "\">Google Fit</a><br>"
                        + "<a href=\"" + base + "/connect/fitbit/authorize" + who + "\">Fitbit</a><br>"
                        + "<a href=\"" + base + "/complete" + who + "\">I connected my tracker on the web</a>"));
            } else {
                StubServer.send(exchange, 200, HTML, page("Allow " + app + "?",
                        "<a href=\"" + base + "/complete" + who + "&tracker=fitbit\">Allow</a>"));
            }
        } else if (path.equals("/connect/mobile/authorize") || path.equals("/connect/mobile/activity")) {
            upload(exchange, path.endsWith("authorize"), q);
        } else if (path.equals("/connect/disconnect")) {
            String app = app("writeToken", q.get("appId"));
            synchronized (users) {
                User user = app == null ? null : users.get(app + "/" + q.get("guid"));
                if (user == null) {
                    StubServer.send(exchange, app == null ? 401 : 404, JSON, "{\"error\":\"not connected\"}");
                    return;
                }
                users.remove(app + "/" + q.get("guid"));
            }
            StubServer.send(exchange, 200, JSON, "{\"disconnected\":true}");
        } else if (path.equals("/connect/food")) {
            if (app("readToken", q.get("token")) == null) {
                StubServer.send(exchange, 401, JSON, "{\"error\":\"unknown token\"}");
                return;
            }
            food(exchange, q);
        } else {
            report(exchange, path, q);
        }
    }

    /** Stores uploaded days: authorize connects the guid with the platform id, activity finds it by that id. */
    private static void upload(HttpExchange exchange, boolean authorize, Map<String, String> q) throws IOException {
        JsonArray days = new JsonParser().parse(StubServer.body(exchange)).getAsJsonArray();
        synchronized (users) {
            User user = null;
            if (authorize) {
                String app = app("readToken", q.get("token"));
                if (app != null && q.get("guid") != null && q.get("platform") != null && q.get("platformId") != null) {
                    user = user(app, q.get("guid"));
                    user.tracker = q.get("platform");
                    user.platformId = q.get("platformId");
                }
            } else {
                for (User each : users.values()) {
                    if (each.platformId != null && each.platformId.equals(q.get("platformId"))
                            && each.tracker.equals(q.get("platform"))) {
                        user = each;
                    }
                }
            }
            if (user == null) {
                StubServer.send(exchange, 401, JSON, "{\"error\":\"not allowed\"}");
                return;
            }
            for (JsonElement element : days) {
                JsonObject day = element.getAsJsonObject();
                JsonObject activity = day.getAsJsonObject("activity");
                Map<String, Object> aggregate = new LinkedHashMap<String, Object>();
                aggregate.put("calories", activity.get("calories").getAsDouble());
                aggregate.put("steps", activity.get("steps").getAsInt());
                aggregate.put("updated", LocalDateTime.now().toString());
                user.days.put(LocalDate.parse(day.get("date").getAsString()).toString(), aggregate);
            }
        }
        StubServer.send(exchange, 200, JSON, "{\"stored\":" + days.size() + "}");
    }

    /** /activity/{guid} by date or start and end, and /today, /week, /month, from the stored days. */
    private static void report(HttpExchange exchange, String path, Map<String, String> q) throws IOException {
        String app = app("readToken", q.get("token"));
        String guid = path.startsWith("/connect/activity/") ? path.substring("/connect/activity/".length()) : q.get("guid");
        Object answer;
        synchronized (users) {
            User user = app == null ? null : users.get(app + "/" + guid);
            if (user == null) {
                StubServer.send(exchange, app == null ? 401 : 404, JSON, "{\"error\":\"not connected\"}");
                return;
            }
            LocalDate today = LocalDate.now();
            if (path.startsWith("/connect/activity/")) {
                String start = q.containsKey("date") ? q.get("date") : q.get("start");
                String end = q.containsKey("date") ? q.get("date") : q.get("end");
                List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
                for (Map.Entry<String, Map<String, Object>> day
                        : user.days.subMap(LocalDate.parse(start).toString(), true, LocalDate.parse(end).toString(), true).entrySet()) {
                    reports.add(report(day.getKey(), "day", day.getValue()));
                }
                answer = reports;
            } else if (path.equals("/connect/today")) {
                answer = report(today.toString(), "day", day(user, today));
            } else if (path.equals("/connect/week") || path.equals("/connect/month")) {
                int length = path.endsWith("week") ? 7 : 30;
                LocalDate first = today.minusDays(length - 1);
                List<Map<String, Object>> components = new ArrayList<Map<String, Object>>();
                double calories = 0;
                int steps = 0;
                for (LocalDate date = first; !date.isAfter(today); date = date.plusDays(1)) {
                    Map<String, Object> day = day(user, date);
                    calories += (Double) day.get("calories");
                    steps += (Integer) day.get("steps");
                    components.add(day);
                }
                Map<String, Object> total = new LinkedHashMap<String, Object>();
                total.put("calories", calories);
                total.put("steps", steps);
                Map<String, Object> average = new LinkedHashMap<String, Object>();
                average.put("calories", calories / length);
                average.put("steps", steps / length);
                Map<String, Object> report = report(first.toString(), path.substring("/connect/".length()), total);
                report.put("components", components);
                report.put("average", average);
                answer = report;
            } else {
                StubServer.send(exchange, 404, JSON, "{\"error\":\"no such path\"}");
                return;
            }
        }
        StubServer.send(exchange, 200, JSON, GSON.toJson(answer));
    }

    private static void food(HttpExchange exchange, Map<String, String> q) throws IOException {
        JsonArray foods = new JsonParser().parse(StubServer.read("connect-data.json"))
                .getAsJsonObject().getAsJsonArray("foods");
        String query = q.containsKey("auto") ? q.get("auto") : q.containsKey("search") ? q.get("search") : q.get("item");
        JsonArray found = new JsonArray();
        boolean exact = false;
        for (JsonElement element : foods) {
            JsonObject food = element.getAsJsonObject();
            String name = food.get("name").getAsString();
            if (q.containsKey("item") ? food.get("id").getAsString().equals(query)
                    : name.toLowerCase().contains(query.toLowerCase())) {
                exact |= name.equalsIgnoreCase(query);
                found.add(food);
            }
        }
        if (q.containsKey("item")) {
            if (found.size() == 0) {
                StubServer.send(exchange, 404, JSON, "{\"error\":\"no such item\"}");
            } else {
                StubServer.send(exchange, 200, JSON, found.get(0).toString());
            }
            return;
        }
        JsonArray answer = new JsonArray();
        for (JsonElement element : found) {
            JsonObject food = element.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.add("id", food.get("id"));
            if (q.containsKey("auto")) {
                entry.add("text", food.get("name"));
            } else {
                entry.add("name", food.get("name"));
                entry.add("brand", food.getAsJsonObject("brand").get("name"));
                JsonObject serving = new JsonObject();
                serving.add("qty", food.getAsJsonObject("serving").get("qty"));
                serving.add("uom", food.getAsJsonObject("serving").get("uom"));
                entry.add("serving", serving);
                entry.add("nutrition", food.getAsJsonObject("nutrition").get("calories"));
            }
            answer.add(entry);
        }
        if (q.containsKey("auto")) {
            StubServer.send(exchange, 200, JSON, answer.toString());
        } else {
            JsonObject search = new JsonObject();
            search.add("results", answer);
            search.addProperty("total", answer.size());
            search.addProperty("exact", exact);
            StubServer.send(exchange, 200, JSON, search.toString());
        }
    }

    /** The name of the app whose token of the given kind this is, or null. */
    private static String app(String kind, String token) throws IOException {
        for (JsonElement element : new JsonParser().parse(StubServer.read("connect-data.json"))
                .getAsJsonObject().getAsJsonArray("apps")) {
            JsonObject app = element.getAsJsonObject();
            if (token != null && token.equals(app.get(kind).getAsString())) {
                return app.get("name").getAsString();
            }
        }
        return null;
    }

    private static User user(String app, String guid) {
        User user = users.get(app + "/" + guid);
        if (user == null) {
            user = new User();
            users.put(app + "/" + guid, user);
        }
        return user;
    }

    private static Map<String, Object> day(User user, LocalDate date) {
        Map<String, Object> day = user.days.get(date.toString());
        if (day == null) {
            day = new LinkedHashMap<String, Object>();
            day.put("calories", 0.0);
            day.put("steps", 0);
        }
        return day;
    }

    private static Map<String, Object> report(String date, String type, Map<String, Object> activity) {
        Map<String, Object> report = new LinkedHashMap<String, Object>();
        report.put("date", date);
        report.put("type", type);
        report.put("activity", activity);
        return report;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
