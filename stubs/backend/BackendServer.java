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
import java.util.Locale;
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
    /** Groups of linked tasks offered to an agent: {"fleet_id", "group": [tasks]}. */
    private final List<JsonObject> offers = new ArrayList<>();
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
        handlers.put("getNewTasks", this::getNewTasks);
        taskHandlers();
        handlers.put("fleetSignUp", this::fleetSignUp);
        handlers.put("verifyOtp", this::verifyOtp);
        handlers.put("resendOtp", this::resendOtp);
        handlers.put("getTeamTagsOnSignup", this::getTeamTagsOnSignup);
        handlers.put("uploadSignupImage", this::uploadSignupImage);
        handlers.put("submitSignUpTemplate", this::submitSignUpTemplate);
        handlers.put("fleetAccessTokenLogin", this::fleetAccessTokenLogin);
        handlers.put("acknowledgeSignupVerification", this::acknowledgeSignupVerification);
        handlers.put("fleetLogout", this::fleetLogout);
        handlers.put("editProfile", this::editProfile);
        handlers.put("uploadProfilePic", this::uploadProfilePic);
        handlers.put("viewSignupFleet", this::viewSignupFleet);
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
                tasks.add(dated(element.getAsJsonObject()));
            }
            for (JsonElement element : seed.getAsJsonArray("offers")) {
                element.getAsJsonObject().getAsJsonArray("group").forEach(task -> dated(task.getAsJsonObject()));
                offers.add(element.getAsJsonObject());
            }
        }
    }

    /** Sets job_pickup_datetime from the seed's day_offset (from today) and time. */
    private static JsonObject dated(JsonObject task) {
        LocalDate day = LocalDate.now().plusDays(task.get("day_offset").getAsInt());
        LocalTime time = LocalTime.parse(task.get("time").getAsString());
        task.addProperty("job_pickup_datetime", LocalDateTime.of(day, time).format(DATE_TIME));
        return task;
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
        return reply(SUCCESS, "Logged in successfully", fleetInfoList(agent));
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
        // Unlike the public maps directions service, which also takes addresses or place IDs and
        // needs an API key, this stub reads origin and destination only as "lat,lng" pairs and
        // ignores any key. If either pair can't be parsed, it answers INVALID_REQUEST with an
        // empty routes list.
        double[] from = latLng(params.get("origin"));
        double[] to = latLng(params.get("destination"));
        if (from == null || to == null) {
            return JsonParser.parseString("{\"status\":\"INVALID_REQUEST\",\"routes\":[]}").getAsJsonObject();
        }
        StringBuilder points = new StringBuilder();
        long[] last = new long[2];
        // The polyline has five evenly spaced points on the straight line between the two ends,
        // each a quarter of the way further than the last. The public service instead gives a path
        // along roads.
        for (int i = 0; i <= 4; i++) {
            for (int k = 0; k < 2; k++) {
                long value = Math.round((from[k] + (to[k] - from[k]) * i / 4) * 1e5);
                encode(points, value - last[k]);
                last[k] = value;
            }
        }
        // The single leg carries only distance.value, the straight great-circle metres from
        // haversine. The public service's legs also give duration, steps, start and end addresses
        // and text forms, and its routes carry bounds, a summary and more. None of these are in
        // this stub's answer.
        return JsonParser.parseString("{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"distance\":{\"value\":"
                + Math.round(haversine(from, to)) + "}}],\"overview_polyline\":{\"points\":"
                + GSON.toJson(points.toString()) + "}}]}").getAsJsonObject();
    }

    /** The address of the held task nearest to latlng ("lat,lng"). */
    private JsonObject geocode(Params params) {
        double[] point = latLng(params.get("latlng"));
        JsonObject nearest = null;
        // The public reverse geocoding service lists addresses found at the point, with their
        // components, geometry and types. This stub instead returns one result holding only the
        // formatted_address of the held task nearest to latlng, however far away that task is. It
        // gives ZERO_RESULTS only when latlng can't be parsed or no task has coordinates.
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

    // ---- tasks: status, details (notes, barcodes, images, signatures), fields, extras

    static final int PICK_UP_INCOMPLETE = 409;
    static final int TASK_DELETED = 410;
    private static final int ASSIGNED = 0, STARTED = 1, SUCCESSFUL = 2, FAILED = 3, ARRIVED = 4,
            DECLINED = 5, ACCEPTED = 7, ACKNOWLEDGED = 8, CANCELED = 9;

    private int nextItemId = 1000;

    /** A request refused with this reply. */
    private static final class Refusal extends RuntimeException {
        final JsonObject reply;

        Refusal(JsonObject reply) {
            this.reply = reply;
        }
    }

    private void taskHandlers() {
        Map<String, Handler> task = new HashMap<>();
        task.put("viewTaskViaId", this::viewTaskViaId);
        task.put("changeJobStatus", this::changeJobStatus);
        task.put("addTaskDetails", this::addTaskDetails);
        task.put("updateTaskDetail", this::updateTaskDetail);
        task.put("makeMaskCall", this::makeMaskCall);
        task.put("getExtras", this::getExtras);
        task.put("getRelatedTask", this::getRelatedTask);
        task.put("fetchJobReport", this::fetchJobReport);
        task.put("uploadUserRating", this::uploadUserRating);
        task.put("updateCustomFields", this::updateCustomFields);
        task.put("updateTableFields", this::updateTableFields);
        task.forEach((name, handler) -> handlers.put(name, params -> {
            try {
                return handler.handle(params);
            } catch (Refusal refusal) {
                return refusal.reply;
            }
        }));
    }

    /** The signed-in agent's task named by job_id; a missing one counts as deleted. */
    private JsonObject ownTask(Params params, String... required) {
        JsonObject error = missing(params, "access_token", "job_id");
        error = error != null ? error : missing(params, required);
        if (error != null) {
            throw new Refusal(error);
        }
        JsonObject agent = signedIn(params);
        if (agent == null) {
            throw new Refusal(sessionExpired());
        }
        JsonObject task = task(params.get("job_id"));
        if (task == null || !task.get("fleet_id").equals(agent.get("fleet_id"))) {
            throw new Refusal(reply(TASK_DELETED, "This task has been deleted", null));
        }
        return task;
    }

    private static int status(JsonObject task) {
        return task.get("job_status").getAsInt();
    }

    private static boolean flag(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() && object.get(name).getAsInt() == 1;
    }

    /** Whether the task's optional part (notes, images, arrived, ...) is shown. */
    private static boolean hasOption(JsonObject task, String label) {
        if (task.has("app_optional_fields")) {
            for (JsonElement field : task.getAsJsonArray("app_optional_fields")) {
                if (label.equals(field.getAsJsonObject().get("label").getAsString())) {
                    return flag(field.getAsJsonObject(), "value");
                }
            }
        }
        return false;
    }

    /** Forward: assigned, accepted, started, arrived (with that step), successful. */
    private static int nextPositive(JsonObject task) {
        switch (status(task)) {
            case ASSIGNED:
                return ACCEPTED;
            case ACCEPTED:
            case ACKNOWLEDGED:
                return STARTED;
            case STARTED:
                return hasOption(task, "arrived") ? ARRIVED : SUCCESSFUL;
            case ARRIVED:
                return SUCCESSFUL;
            default:
                return -1;
        }
    }

    /** Back: assigned declines, at the place fails, before it cancels; none once completed. */
    private static int nextNegative(JsonObject task) {
        int status = status(task);
        if (status == SUCCESSFUL || status == FAILED || status == CANCELED || status == DECLINED) {
            return -1;
        }
        if (status == ASSIGNED) {
            return DECLINED;
        }
        return status == ARRIVED || (status == STARTED && !hasOption(task, "arrived")) ? FAILED : CANCELED;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private JsonObject viewTaskViaId(Params params) {
        return reply(SUCCESS, "Task details", array(ownTask(params)));
    }

    private JsonObject changeJobStatus(Params params) {
        JsonObject offer = answerOffer(params);
        if (offer != null) {
            return offer;
        }
        JsonObject task = ownTask(params, "job_status");
        int wanted = Integer.parseInt(params.get("job_status"));
        String reason = params.get("reason");
        // An assigned task may also be acknowledged (from its notification) instead of accepted.
        boolean acknowledged = wanted == ACKNOWLEDGED && status(task) == ASSIGNED;
        if (wanted != nextPositive(task) && wanted != nextNegative(task) && !acknowledged) {
            return reply(REFUSED, "The task can't move to this status now", null);
        }
        if ((wanted == FAILED || wanted == CANCELED) && (reason == null || reason.trim().isEmpty())) {
            return reply(REFUSED, "Please give a reason", null);
        }
        if ((wanted == STARTED || wanted == SUCCESSFUL) && task.has("pickup_job_id")) {
            JsonObject pickup = task(task.get("pickup_job_id").getAsString());
            if (pickup != null && status(pickup) != SUCCESSFUL) {
                JsonObject data = new JsonObject();
                data.addProperty("job_id", task.get("pickup_job_id").getAsString());
                return reply(PICK_UP_INCOMPLETE, "Please complete the pickup first", data);
            }
        }
        if (params.get("custom_fields") != null) {
            for (JsonElement value : JsonParser.parseString(params.get("custom_fields")).getAsJsonArray()) {
                JsonObject field = customField(task, value.getAsJsonObject().get("custom_field_label").getAsString());
                field.add("fleet_data", value.getAsJsonObject().get("data"));
            }
        }
        task.addProperty("job_status", wanted);
        // Accepting or declining takes the assigned tasks related to this one along.
        for (JsonObject other : wanted == ACCEPTED || wanted == DECLINED ? tasks : new ArrayList<JsonObject>()) {
            if (task.has("pickup_delivery_relationship") && status(other) == ASSIGNED
                    && task.get("pickup_delivery_relationship").equals(other.get("pickup_delivery_relationship"))) {
                other.addProperty("job_status", wanted);
            }
        }
        if (reason != null) {
            task.addProperty("reason", reason);
        }
        history(task, "state_changed", "Status " + wanted + (reason == null ? "" : ": " + reason));
        if (wanted == STARTED) {
            task.addProperty("started_at", System.currentTimeMillis());
            task.addProperty("started_from", params.get("lat") + "," + params.get("lng"));
        } else if (wanted == SUCCESSFUL) {
            task.add("report", report(task, params));
        }
        JsonObject data = task.deepCopy();
        if (wanted == SUCCESSFUL) {
            task.getAsJsonObject("report").entrySet().forEach(entry -> data.add(entry.getKey(), entry.getValue()));
        }
        return reply(SUCCESS, "Status changed", data);
    }

    private static final double BASE_FARE = 10, PER_KM = 1.5, CUSTOMER_MARKUP = 1.2;

    /**
     * The completed task's report: the distance from where it was started to where it was
     * completed, the time since the start, and the price these make.
     */
    private static JsonObject report(JsonObject task, Params params) {
        double[] from = latLng(task.has("started_from") ? task.get("started_from").getAsString() : null);
        double[] to = latLng(params.get("lat") + "," + params.get("lng"));
        double km = from == null || to == null ? 0 : haversine(from, to) / 1000;
        long minutes = task.has("started_at") ? (System.currentTimeMillis() - task.get("started_at").getAsLong()) / 60000 : 0;
        double total = BASE_FARE + km * PER_KM;
        JsonObject report = new JsonObject();
        report.addProperty("total_distance", String.format(Locale.US, "%.1f km", km));
        report.addProperty("total_duration", minutes + " min");
        report.addProperty("total_fields", String.format(Locale.US, "%.2f", total));
        report.add("formula_fields", formula("Base fare", BASE_FARE, "Distance", km * PER_KM));
        report.add("customer_formula_fields", formula("Delivery fee", total * CUSTOMER_MARKUP));
        return report;
    }

    /** Formula fields from name and amount pairs. */
    private static JsonArray formula(Object... namesAndAmounts) {
        JsonArray fields = new JsonArray();
        for (int i = 0; i < namesAndAmounts.length; i += 2) {
            JsonObject field = new JsonObject();
            field.addProperty("display_name", (String) namesAndAmounts[i]);
            field.addProperty("value", String.format(Locale.US, "%.2f", (Double) namesAndAmounts[i + 1]));
            fields.add(field);
        }
        return fields;
    }

    /** Appends an entry to the task's history and gives it. */
    private JsonObject history(JsonObject task, String type, String description) {
        if (!task.has("task_history")) {
            task.add("task_history", new JsonArray());
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", String.valueOf(nextItemId++));
        entry.addProperty("type", type);
        entry.addProperty("description", description);
        entry.addProperty("creation_datetime", LocalDateTime.now().format(DATE_TIME));
        task.getAsJsonArray("task_history").add(entry);
        return entry;
    }

    /** The uploaded file's URL, or null when the request has none. */
    private String upload(Params params) {
        String path = params.files.get("image");
        if (path == null) {
            return null;
        }
        String name = Paths.get(path).getFileName().toString();
        uploads.put(name, path);
        return url() + "uploads/" + name;
    }

    /** Text items carry "text"; images and signatures the "image" file. */
    private String itemValue(Params params) {
        String type = params.get("type");
        String value = type.startsWith("text") || type.startsWith("barcode") ? params.get("text") : upload(params);
        if (value == null || value.trim().isEmpty()) {
            throw new Refusal(reply(MISSING_PARAMETER, "Missing parameter: " + (type.startsWith("text")
                    || type.startsWith("barcode") ? "text" : "image"), null));
        }
        return value;
    }

    private static JsonObject insertedId(JsonObject entry) {
        JsonObject data = new JsonObject();
        data.add("inserted_id", entry.get("id"));
        return data;
    }

    private JsonObject addTaskDetails(Params params) {
        JsonObject task = ownTask(params, "type");
        JsonObject entry = history(task, params.get("type"), itemValue(params));
        if (params.get("extra_fields") != null) {
            entry.addProperty("extra_fields", params.get("extra_fields"));
        }
        return reply(SUCCESS, "Added", insertedId(entry));
    }

    private JsonObject updateTaskDetail(Params params) {
        JsonObject task = ownTask(params, "type", "id");
        JsonArray history = task.has("task_history") ? task.getAsJsonArray("task_history") : new JsonArray();
        for (JsonElement element : history) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("id").getAsString().equals(params.get("id"))) {
                if (params.get("type").endsWith("_deleted")) {
                    history.remove(entry);
                } else {
                    entry.addProperty("description", itemValue(params));
                    entry.addProperty("type", params.get("type"));
                }
                return reply(SUCCESS, "Updated", insertedId(entry));
            }
        }
        return reply(REFUSED, "No such item on this task", null);
    }

    private JsonObject makeMaskCall(Params params) {
        JsonObject task = ownTask(params);
        task.addProperty("mask_calls", task.has("mask_calls") ? task.get("mask_calls").getAsInt() + 1 : 1);
        return reply(SUCCESS, "You will be connected to the customer shortly", null);
    }

    private JsonObject getExtras(Params params) {
        JsonObject task = ownTask(params);
        JsonObject fields = task.getAsJsonObject("fields");
        JsonElement extras = fields == null ? null : fields.get("extras");
        return reply(SUCCESS, "Extras", extras == null ? new JsonObject() : extras);
    }

    private JsonObject getRelatedTask(Params params) {
        JsonObject task = ownTask(params);
        JsonArray data = new JsonArray();
        for (JsonObject other : tasks) {
            if (other == task || (task.has("pickup_delivery_relationship")
                    && task.get("pickup_delivery_relationship").equals(other.get("pickup_delivery_relationship")))) {
                data.add(other);
            }
        }
        return reply(SUCCESS, "Related tasks", data);
    }

    private JsonObject fetchJobReport(Params params) {
        JsonObject task = ownTask(params);
        return task.has("report") ? reply(SUCCESS, "Report", task.get("report"))
                : reply(REFUSED, "No report for this task", null);
    }

    private JsonObject uploadUserRating(Params params) {
        JsonObject task = ownTask(params, "rating");
        task.addProperty("agent_rating", Float.parseFloat(params.get("rating")));
        task.addProperty("agent_comment", params.get("comment"));
        return reply(SUCCESS, "Thank you for rating", null);
    }

    private static JsonObject customField(JsonObject task, String label) {
        JsonObject fields = task.getAsJsonObject("fields");
        for (JsonElement field : fields == null ? new JsonArray() : fields.getAsJsonArray("custom_field")) {
            if (field.getAsJsonObject().get("label").getAsString().equals(label)) {
                return field.getAsJsonObject();
            }
        }
        throw new Refusal(reply(REFUSED, "No such field on this task", null));
    }

    /** Sets a field's value; an image is added to the image list the data holds. */
    private JsonObject updateCustomFields(Params params) {
        JsonObject field = customField(ownTask(params, "custom_field_label"), params.get("custom_field_label"));
        String data = params.get("data") == null ? "" : params.get("data");
        String image = upload(params);
        if (image != null) {
            JsonArray images = data.isEmpty() ? new JsonArray() : JsonParser.parseString(data).getAsJsonArray();
            images.add(image);
            data = images.toString();
            if (params.get("caption") != null && !params.get("caption").isEmpty()) {
                if (!field.has("captions")) {
                    field.add("captions", new JsonObject());
                }
                field.getAsJsonObject("captions").addProperty(image, params.get("caption"));
            }
        }
        field.addProperty("fleet_data", data);
        return reply(SUCCESS, "Saved", field);
    }

    /** Sets the rows of a table field, keeping its columns. */
    private JsonObject updateTableFields(Params params) {
        JsonObject field = customField(ownTask(params, "custom_field_label", "data"), params.get("custom_field_label"));
        JsonElement value = field.has("fleet_data") && !field.get("fleet_data").getAsString().isEmpty()
                ? field.get("fleet_data") : field.get("data");
        JsonObject table = JsonParser.parseString(value.getAsString()).getAsJsonObject();
        table.add("body", JsonParser.parseString(params.get("data")));
        field.addProperty("fleet_data", table.toString());
        return reply(SUCCESS, "Saved", field);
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
        String url = upload(params);
        if (url == null) {
            return reply(MISSING_PARAMETER, "Missing parameter: image", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("image_url", url);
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

    // ---- profile

    /** Saves name, phone and team, and the password when old and new are given. */
    private JsonObject editProfile(Params params) {
        JsonObject error = missing(params, "access_token", "username", "phone");
        if (error != null) {
            return error;
        }
        JsonObject agent = signedIn(params);
        if (agent == null) {
            return sessionExpired();
        }
        String newPassword = params.get("new_password");
        boolean passwordChange = newPassword != null && !newPassword.isEmpty();
        if (passwordChange && !agent.get("password").getAsString().equals(params.get("old_password"))) {
            return reply(REFUSED, "Current password is incorrect", null);
        }
        agent.addProperty("name", params.get("username"));
        agent.addProperty("phone", params.get("phone"));
        if (params.get("team") != null) {
            agent.addProperty("team", params.get("team"));
        }
        if (passwordChange) {
            agent.addProperty("password", newPassword);
            agent.addProperty("access_token", UUID.randomUUID().toString());
        }
        JsonObject data = new JsonObject();
        data.add("access_token", agent.get("access_token"));
        return reply(SUCCESS, "Profile updated successfully", data);
    }

    /** Keeps the uploaded fleet_image as the agent's picture, served back under /uploads/. */
    private JsonObject uploadProfilePic(Params params) {
        JsonObject agent = signedIn(params);
        if (agent == null) {
            return sessionExpired();
        }
        String path = params.files.get("fleet_image");
        if (path == null) {
            return reply(MISSING_PARAMETER, "Missing parameter: fleet_image", null);
        }
        String name = Paths.get(path).getFileName().toString();
        uploads.put(name, path);
        agent.addProperty("fleet_image", url() + "uploads/" + name);
        JsonObject data = new JsonObject();
        data.add("fleet_image", agent.get("fleet_image"));
        return reply(SUCCESS, "Profile picture updated", data);
    }

    /** The agent's sign-up template items, with the values the agent gave. */
    private JsonObject viewSignupFleet(Params params) {
        JsonObject agent = null;
        for (JsonObject candidate : agents) {
            if (candidate.has("access_token")
                    && candidate.get("access_token").getAsString().equals(params.get("fleet_access_token"))) {
                agent = candidate;
            }
        }
        if (agent == null) {
            return sessionExpired();
        }
        JsonObject data = new JsonObject();
        data.add("signup_template_items", agent.has("signup_template_data")
                ? agent.get("signup_template_data") : new JsonArray());
        return reply(SUCCESS, "Sign-up details", data);
    }

    // ---- task offers

    private JsonObject getNewTasks(Params params) {
        JsonObject error = missing(params, "access_token");
        if (error != null) {
            return error;
        }
        JsonObject agent = signedIn(params);
        if (agent == null) {
            return sessionExpired();
        }
        JsonArray groups = new JsonArray();
        for (JsonObject offer : offers) {
            if (offer.get("fleet_id").equals(agent.get("fleet_id"))) {
                groups.add(offer.getAsJsonArray("group"));
            }
        }
        JsonObject data = new JsonObject();
        data.add("new_tasks", groups);
        return reply(SUCCESS, "New tasks", data);
    }

    /**
     * Accepts (7) or declines (5) the agent's offered group whose first task has the job id:
     * accepted tasks become the agent's, and the offer is gone either way. Null when the agent
     * has no such offer.
     */
    private JsonObject answerOffer(Params params) {
        JsonObject agent = signedIn(params);
        String jobId = params.get("job_id");
        if (agent == null || jobId == null || missing(params, "job_status") != null) {
            return null;
        }
        int status = Integer.parseInt(params.get("job_status"));
        for (JsonObject offer : offers) {
            JsonArray group = offer.getAsJsonArray("group");
            if (offer.get("fleet_id").equals(agent.get("fleet_id"))
                    && group.get(0).getAsJsonObject().get("job_id").getAsString().equals(jobId)) {
                offers.remove(offer);
                if (status == ACCEPTED) {
                    for (JsonElement element : group) {
                        JsonObject task = element.getAsJsonObject();
                        task.add("fleet_id", agent.get("fleet_id"));
                        task.addProperty("job_status", status);
                        tasks.add(task);
                    }
                }
                return reply(SUCCESS, status == ACCEPTED ? "Task accepted" : "Task declined", null);
            }
        }
        return null;
    }
}
