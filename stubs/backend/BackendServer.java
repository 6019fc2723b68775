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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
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
    /** Uploaded sign-up images: name in the address → saved file. */
    private final Map<String, String> uploads = new HashMap<>();
    private final Random random = new Random();
    private JsonObject signupTemplate;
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
        handlers.put("fleetSignUp", this::fleetSignUp);
        handlers.put("verifyOtp", this::verifyOtp);
        handlers.put("resendOtp", this::resendOtp);
        handlers.put("getTeamTagsOnSignup", this::getTeamTagsOnSignup);
        handlers.put("uploadSignupImage", this::uploadSignupImage);
        handlers.put("submitSignUpTemplate", this::submitSignUpTemplate);
        handlers.put("fleetAccessTokenLogin", this::fleetAccessTokenLogin);
        handlers.put("acknowledgeSignupVerification", this::acknowledgeSignupVerification);
        handlers.put("fleetLogout", this::fleetLogout);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.createContext("/uploads/", this::serveUpload);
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
            signupTemplate = seed.getAsJsonObject("signup_template");
            for (JsonElement element : seed.getAsJsonArray("agents")) {
                JsonObject agent = element.getAsJsonObject();
                if (agent.has("fleet_signup")) {
                    attachSignupTemplate(agent);
                }
                agents.add(agent);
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

    // ---- sign-up and its verification

    /** The agent as the app is told of it: without password and code. */
    private static JsonObject profile(JsonObject agent) {
        JsonObject profile = agent.deepCopy();
        profile.remove("password");
        profile.remove("otp");
        return profile;
    }

    private static JsonObject fleetInfoList(JsonObject agent) {
        JsonArray fleetInfo = new JsonArray();
        fleetInfo.add(profile(agent));
        JsonObject data = new JsonObject();
        data.add("fleet_info", fleetInfo);
        return data;
    }

    /** Gives a signed-up agent the template to fill in, with the team choice when it has teams. */
    private void attachSignupTemplate(JsonObject agent) {
        agent.addProperty("signup_template_name", signupTemplate.get("name").getAsString());
        agent.add("signup_template_data", signupTemplate.getAsJsonArray("fields").deepCopy());
        agent.addProperty("is_team_enabled", signupTemplate.getAsJsonArray("teams").size() > 0 ? 1 : 0);
    }

    private String newOtp(JsonObject agent) {
        String otp = String.format("%04d", random.nextInt(10000));
        agent.addProperty("otp", otp);
        return otp;
    }

    /** Creates the agent, waiting for the code sent to its phone (status 2). */
    private JsonObject fleetSignUp(Params params) {
        JsonObject error = missing(params, "name", "email", "phone", "password");
        if (error != null) {
            return error;
        }
        if (agent(params.get("email")) != null) {
            return reply(REFUSED, "An account is already registered with this email", null);
        }
        int fleetId = 0;
        for (JsonObject agent : agents) {
            fleetId = Math.max(fleetId, Integer.parseInt(agent.get("fleet_id").getAsString()));
        }
        JsonObject agent = new JsonObject();
        agent.addProperty("fleet_id", String.valueOf(fleetId + 1));
        agent.addProperty("name", params.get("name"));
        agent.addProperty("email", params.get("email"));
        agent.addProperty("password", params.get("password"));
        String phone = (params.get("country_code") == null ? "" : params.get("country_code") + " ") + params.get("phone");
        agent.addProperty("phone", phone);
        agent.addProperty("fleet_signup", 1);
        agent.addProperty("registration_status", 2);
        agent.addProperty("is_available", "0");
        agent.addProperty("access_token", UUID.randomUUID().toString());
        newOtp(agent);
        agents.add(agent);
        JsonObject data = new JsonObject();
        data.add("access_token", agent.get("access_token"));
        data.add("fleet_info", profile(agent));
        return reply(SUCCESS, "Signed up. A code has been sent to " + phone, data);
    }

    /** The right code confirms the phone: verification not started (3). */
    private JsonObject verifyOtp(Params params) {
        JsonObject error = missing(params, "access_token", "otp");
        if (error != null) {
            return error;
        }
        JsonObject agent = signedIn(params);
        if (agent == null) {
            return sessionExpired();
        }
        if (!agent.has("otp")) {
            return reply(REFUSED, "The phone number is already verified", null);
        }
        if (!agent.get("otp").getAsString().equals(params.get("otp"))) {
            return reply(REFUSED, "The code is not right", null);
        }
        agent.remove("otp");
        agent.addProperty("registration_status", 3);
        attachSignupTemplate(agent);
        JsonObject data = new JsonObject();
        data.add("fleet_info", profile(agent));
        return reply(SUCCESS, "Phone number verified", data);
    }

    private JsonObject resendOtp(Params params) {
        JsonObject agent = signedIn(params);
        if (agent == null) {
            return sessionExpired();
        }
        if (!agent.has("otp")) {
            return reply(REFUSED, "The phone number is already verified", null);
        }
        newOtp(agent);
        return reply(SUCCESS, "A new code has been sent to " + agent.get("phone").getAsString(), null);
    }

    private JsonObject getTeamTagsOnSignup(Params params) {
        if (signedIn(params) == null) {
            return sessionExpired();
        }
        JsonObject data = new JsonObject();
        data.add("teams", signupTemplate.getAsJsonArray("teams").deepCopy());
        return reply(SUCCESS, "Teams", data);
    }

    /** Keeps an image of a template field and answers its address under /uploads/. */
    private JsonObject uploadSignupImage(Params params) {
        if (signedIn(params) == null) {
            return sessionExpired();
        }
        String file = params.files.get("image");
        if (file == null) {
            return reply(MISSING_PARAMETER, "Missing parameter: image", null);
        }
        String name = Paths.get(file).getFileName().toString();
        uploads.put(name, file);
        JsonObject data = new JsonObject();
        data.addProperty("image_url", url() + "uploads/" + name);
        return reply(SUCCESS, "Image uploaded", data);
    }

    private void serveUpload(HttpExchange exchange) throws IOException {
        try {
            String file;
            synchronized (this) {
                file = uploads.get(exchange.getRequestURI().getPath().substring("/uploads/".length()));
            }
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(Paths.get(file));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** Takes the filled template (a JSON array of label and data); the status becomes pending (4). */
    private JsonObject submitSignUpTemplate(Params params) {
        JsonObject error = missing(params, "access_token", "fields");
        if (error != null) {
            return error;
        }
        JsonObject agent = signedIn(params);
        if (agent == null) {
            return sessionExpired();
        }
        int status = agent.get("registration_status").getAsInt();
        if (status != 3 && status != 6) {
            return reply(REFUSED, "There is nothing to submit now", null);
        }
        Map<String, String> values = new HashMap<>();
        for (JsonElement element : JsonParser.parseString(params.get("fields")).getAsJsonArray()) {
            JsonObject field = element.getAsJsonObject();
            values.put(field.get("label").getAsString(), field.has("data") ? field.get("data").getAsString() : "");
        }
        for (JsonElement element : agent.getAsJsonArray("signup_template_data")) {
            JsonObject field = element.getAsJsonObject();
            String value = values.getOrDefault(field.get("label").getAsString(), "");
            if ("1".equals(field.has("required") ? field.get("required").getAsString() : "") && value.trim().isEmpty()) {
                return reply(REFUSED, field.get("display_name").getAsString() + " is required", null);
            }
            field.addProperty("fleet_data", value);
        }
        if (params.get("team") != null && !params.get("team").isEmpty()) {
            agent.addProperty("team", params.get("team"));
        }
        agent.addProperty("registration_status", 4);
        agent.addProperty("fleet_signup_info", "Your details were sent on "
                + LocalDate.now() + " and are being reviewed.");
        JsonObject data = new JsonObject();
        data.addProperty("registration_status", 4);
        return reply(SUCCESS, "Details submitted", data);
    }

    private JsonObject fleetAccessTokenLogin(Params params) {
        JsonObject agent = signedIn(params);
        return agent == null ? sessionExpired() : reply(SUCCESS, "Logged in", fleetInfoList(agent));
    }

    /** After a successful review (7) the agent is verified (1) and may work. */
    private JsonObject acknowledgeSignupVerification(Params params) {
        JsonObject agent = signedIn(params);
        if (agent == null) {
            return sessionExpired();
        }
        if (agent.get("registration_status").getAsInt() != 7) {
            return reply(REFUSED, "The verification is not complete", null);
        }
        agent.addProperty("registration_status", 1);
        agent.addProperty("is_available", "1");
        return reply(SUCCESS, "Verification acknowledged", fleetInfoList(agent));
    }

    private JsonObject fleetLogout(Params params) {
        JsonObject agent = signedIn(params);
        if (agent == null) {
            return sessionExpired();
        }
        agent.remove("access_token");
        return reply(SUCCESS, "Logged out", null);
    }
}
