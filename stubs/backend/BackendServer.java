// Part of the stand-in for the app's backend server, which can't be had here.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Small HTTP server answering the app's API calls (POST /methodName) and maps lookups from its own
 * state of agents and tasks, seeded from /backend/seed.json.
 */
public final class BackendServer {

    static final int SUCCESS = 200;
    static final int REFUSED = 201;
    static final int MISSING_PARAMETER = 100;
    static final int SESSION_EXPIRED = 101;

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** Handles one API method; returns the whole response object. */
    private interface Handler {
        JsonObject handle(Params params) throws IOException;
    }

    private final List<JsonObject> agents = new ArrayList<>();
    private final List<JsonObject> tasks = new ArrayList<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final HttpServer server;

    private BackendServer(int port) throws IOException {
        loadSeed();
        handlers.put("fleetLogin", this::fleetLogin);
        handlers.put("viewTasksForDate", this::viewTasksForDate);
        handlers.put("usersForgotPasswordFromEmail", this::usersForgotPasswordFromEmail);
        handlers.put("changePassword", this::changePassword);
        handlers.put("updateFleetLocation", this::updateFleetLocation);
        handlers.put("maps/directions/json", this::directions);
        handlers.put("maps/geocode/json", this::geocode);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
    }

    /** Starts a server on the port (0 = any free port), bound to 127.0.0.1. */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    /** Base URL of the API, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The held agent with this email (live object), or null. */
    public synchronized JsonObject agent(String email) {
        for (JsonObject agent : agents) {
            if (agent.get("email").getAsString().equalsIgnoreCase(email)) {
                return agent;
            }
        }
        return null;
    }

    /** The held task with this job_id (live object), or null. */
    public synchronized JsonObject task(String jobId) {
        for (JsonObject task : tasks) {
            if (task.get("job_id").getAsString().equals(jobId)) {
                return task;
            }
        }
        return null;
    }

    /** Runs the server on port args[0] (default 8080) until the process ends. */
    public static void main(String[] args) {
        try {
            BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
            System.out.println(backend.url());
            Thread.currentThread().join();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void loadSeed() throws IOException {
        try (Reader reader = new InputStreamReader(
                BackendServer.class.getResourceAsStream("/backend/seed.json"), StandardCharsets.UTF_8)) {
            JsonObject seed = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement agent : seed.getAsJsonArray("agents")) {
                agents.add(agent.getAsJsonObject());
            }
            for (JsonElement element : seed.getAsJsonArray("tasks")) {
                JsonObject task = element.getAsJsonObject();
                LocalDate day = LocalDate.now().plusDays(task.get("day_offset").getAsInt());
                LocalTime time = LocalTime.parse(task.get("time").getAsString());
                task.addProperty("job_pickup_datetime", LocalDateTime.of(day, time).format(DATE_TIME));
                tasks.add(task);
            }
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Handler handler = handlers.get(exchange.getRequestURI().getPath().substring(1));
            if (handler == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Params params = Params.read(exchange);
            JsonObject response;
            synchronized (this) {
                response = handler.handle(params);
            }
            byte[] body = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    // ---- responses and checks

    private static JsonObject reply(int status, String message, JsonElement data) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        response.addProperty("message", message);
        response.add("data", data);
        return response;
    }

    /** A status-100 response naming the first missing parameter, or null if all are there. */
    private static JsonObject missing(Params params, String... names) {
        for (String name : names) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                return reply(MISSING_PARAMETER, "Missing parameter: " + name, null);
            }
        }
        return null;
    }

    /** The agent holding the request's access_token, or null. */
    private JsonObject signedIn(Params params) {
        String token = params.get("access_token");
        for (JsonObject agent : agents) {
            if (agent.has("access_token") && agent.get("access_token").getAsString().equals(token)) {
                return agent;
            }
        }
        return null;
    }

    private static JsonObject sessionExpired() {
        return reply(SESSION_EXPIRED, "Session expired. Please sign in again.", null);
    }

    // ---- API methods

    private JsonObject fleetLogin(Params params) {
        JsonObject error = missing(params, "email", "password");
        if (error != null) {
            return error;
        }
        JsonObject agent = agent(params.get("email"));
        if (agent == null || !agent.get("password").getAsString().equals(params.get("password"))) {
            return reply(REFUSED, "Invalid email or password", null);
        }
        agent.addProperty("access_token", UUID.randomUUID().toString());
        JsonObject profile = agent.deepCopy();
        profile.remove("password");
        JsonArray fleetInfo = new JsonArray();
        fleetInfo.add(profile);
        JsonObject data = new JsonObject();
        data.add("fleet_info", fleetInfo);
        return reply(SUCCESS, "Logged in successfully", data);
    }

    private JsonObject viewTasksForDate(Params params) {
        JsonObject error = missing(params, "access_token", "date");
        if (error != null) {
            return error;
        }
        JsonObject agent = signedIn(params);
        if (agent == null) {
            return sessionExpired();
        }
        String fleetId = agent.get("fleet_id").getAsString();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject task : tasks) {
            if (task.get("fleet_id").getAsString().equals(fleetId)
                    && task.get("job_pickup_datetime").getAsString().startsWith(params.get("date"))) {
                found.add(task);
            }
        }
        found.sort(Comparator.comparing(task -> task.get("job_pickup_datetime").getAsString()));
        JsonArray data = new JsonArray();
        found.forEach(data::add);
        return reply(SUCCESS, "Tasks for " + params.get("date"), data);
    }

    private JsonObject usersForgotPasswordFromEmail(Params params) {
        JsonObject error = missing(params, "email");
        if (error != null) {
            return error;
        }
        JsonObject agent = agent(params.get("email"));
        if (agent == null) {
            return reply(REFUSED, "No account is registered with this email", null);
        }
        agent.addProperty("reset_requested", true);
        return reply(SUCCESS, "Password reset instructions have been sent to " + params.get("email"), null);
    }

    private JsonObject changePassword(Params params) {
        JsonObject error = missing(params, "access_token", "old_password", "new_password");
        if (error != null) {
            return error;
        }
        JsonObject agent = signedIn(params);
        if (agent == null) {
            return sessionExpired();
        }
        if (!agent.get("password").getAsString().equals(params.get("old_password"))) {
            return reply(REFUSED, "Current password is incorrect", null);
        }
        String token = UUID.randomUUID().toString();
        agent.addProperty("password", params.get("new_password"));
        agent.addProperty("access_token", token);
        JsonObject data = new JsonObject();
        data.addProperty("access_token", token);
        return reply(SUCCESS, "Password changed successfully", data);
    }

    /** Appends the uploaded path points (JSON array "location") to the agent's "path". */
    private JsonObject updateFleetLocation(Params params) {
        JsonObject error = missing(params, "access_token", "location");
        if (error != null) {
            return error;
        }
        JsonObject agent = signedIn(params);
        if (agent == null) {
            return sessionExpired();
        }
        if (!agent.has("path")) {
            agent.add("path", new JsonArray());
        }
        agent.getAsJsonArray("path").addAll(JsonParser.parseString(params.get("location")).getAsJsonArray());
        return reply(SUCCESS, "Location updated", null);
    }

    // ---- maps web service (GET, answered in the maps service's own form)

    /** A straight route from origin to destination ("lat,lng"), through a few points on the way. */
    private JsonObject directions(Params params) {
        double[] from = latLng(params.get("origin"));
        double[] to = latLng(params.get("destination"));
        if (from == null || to == null) {
            return JsonParser.parseString("{\"status\":\"INVALID_REQUEST\",\"routes\":[]}").getAsJsonObject();
        }
        StringBuilder points = new StringBuilder();
        long[] last = new long[2];
        for (int i = 0; i <= 4; i++) {
            for (int k = 0; k < 2; k++) {
                long value = Math.round((from[k] + (to[k] - from[k]) * i / 4) * 1e5);
                encode(points, value - last[k]);
                last[k] = value;
            }
        }
        return JsonParser.parseString("{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"distance\":{\"value\":"
                + Math.round(haversine(from, to)) + "}}],\"overview_polyline\":{\"points\":"
                + GSON.toJson(points.toString()) + "}}]}").getAsJsonObject();
    }

    /** The address of the held task nearest to latlng ("lat,lng"). */
    private JsonObject geocode(Params params) {
        double[] point = latLng(params.get("latlng"));
        JsonObject nearest = null;
        for (JsonObject task : tasks) {
            if (point != null && task.has("job_latitude") && task.has("job_longitude") && (nearest == null
                    || haversine(point, position(task)) < haversine(point, position(nearest)))) {
                nearest = task;
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("status", nearest == null ? "ZERO_RESULTS" : "OK");
        JsonArray results = new JsonArray();
        if (nearest != null) {
            JsonObject result = new JsonObject();
            result.add("formatted_address", nearest.get("job_address"));
            results.add(result);
        }
        response.add("results", results);
        return response;
    }

    private static double[] position(JsonObject task) {
        return new double[]{task.get("job_latitude").getAsDouble(), task.get("job_longitude").getAsDouble()};
    }

    /** "lat,lng" as two numbers, or null. */
    private static double[] latLng(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Metres between two points on the earth's mean sphere. */
    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Appends one value of the encoded-polyline form: 5-bit chunks, low first, offset by 63. */
    private static void encode(StringBuilder out, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
