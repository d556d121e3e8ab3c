/*
 * Answers /{code}/api/{name} requests from one in-memory JSON tree that endpoints change in place,
 * and reset() reloads that tree from the seed. start() binds a loopback port the system picks, and
 * port() and baseUrlPattern() need that port. handle() merges query fields with POST form fields,
 * a body field replacing a query field of the same name. It then logs the request and, under this
 * object's lock, finds the school ignoring case and runs the endpoint. A Refusal gives a failure
 * reply at status 200, while a JSONException or RuntimeException gives status 500.
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test-side stand-in of the school's API. It listens on a free port of 127.0.0.1 and answers
 * /{schoolCode}/api/{apiName}[?query] with the replies the app's parsers read. State lives in
 * memory, seeded from school-data.json on the classpath; posts change that state, so later reads
 * see them. A refused or incomplete request gets
 * {"success":false,"message":...,"messages":{"message":...}}, which carries both failure forms the
 * app reads. An unknown path gets HTTP 404.
 */
public class SchoolServer {

    /** The roles the app treats as teachers (class_lists at login and session change). */
    private static final int[] TEACHER_ROLES = {2, 3, 8, 9, 20, 22, 25, 26, 39};

    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private JSONObject data;
    private HttpServer http;
    /** The files the app uploads to S3 (bucket udteschool), served under the same port. */
    private final PostsApi.S3Store s3 = new PostsApi.S3Store();

    public SchoolServer() {
        reset();
        endpoints.put("v1/login/loginV3.json", this::login);
        endpoints.put("v1/login/sessionChange", this::sessionChange);
        endpoints.put("v1/login/saveDeclaration", this::saveDeclaration);
        endpoints.put("v1/versions/check_updates", this::checkUpdates);
        endpoints.put("users/forgotPassword", this::forgotPassword);
        endpoints.put("users/change_password", this::changePassword);
        endpoints.put("users/logout", this::logout);
        endpoints.put("v1/AccountVerified/checkFeePayment", this::checkFeePayment);
        endpoints.put("v1/activity/getFileUploadLimit", this::fileUploadLimit);
        // Each area of the app has its endpoints in a class beside this one.
        PostsApi.register(this);
        AttendanceApi.register(this);
        ApprovalsApi.register(this);
        FeesApi.register(this);
        MediaApi.register(this);
        ExamsApi.register(this);
        FeedbackApi.register(this);
        CoursesApi.register(this);
        VisitorsApi.register(this);
        ResourcesApi.register(this);
        ReportsApi.register(this);
        EnquiryApi.register(this);
        NewsApi.register(this);
    }

    /** Adds an endpoint; the area classes beside this one register theirs. */
    void register(String apiName, Endpoint endpoint) {
        endpoints.put(apiName, endpoint);
    }

    // ---- control (for tests and the start command) ----

    public SchoolServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.createContext("/" + PostsApi.S3Store.BUCKET + "/", s3);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null)
            http.stop(0);
        http = null;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the app's system property school.api.url; %s is the school code. */
    public String baseUrlPattern() {
        return "http://127.0.0.1:" + port() + "/%s/api/";
    }

    /** The S3 stand-in; the app's system property school.s3.url is "http://127.0.0.1:" + port(). */
    public PostsApi.S3Store s3() {
        return s3;
    }

    /** Forgets every change and reloads the seed data. */
    public synchronized void reset() {
        data = readJson("school-data.json");
        requests.clear();
        try {
            // A user with school_ids (the CEO) is a user of each of those schools: the one record
            // stands in each school's users, so it is found by whichever school a request names.
            JSONArray schools = data.getJSONArray("schools");
            for (int i = 0; i < schools.length(); i++) {
                JSONArray users = schools.getJSONObject(i).getJSONArray("users");
                for (int j = 0; j < users.length(); j++) {
                    JSONArray ids = users.getJSONObject(j).optJSONArray("school_ids");
                    for (int k = 0; ids != null && k < ids.length(); k++) {
                        JSONObject other = byId(schools, ids.getInt(k));
                        if (other != null && byId(other.getJSONArray("users"), users.getJSONObject(j).getInt("id")) == null)
                            other.getJSONArray("users").put(users.getJSONObject(j));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A seed file of this folder's resources, parsed. */
    static JSONObject readJson(String name) {
        try (InputStream in = SchoolServer.class.getResourceAsStream("/" + name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException | NullPointerException e) {
            throw new IllegalStateException(name + " could not be read", e);
        }
    }

    /** The error_code check_updates answers; 100, 101, 111 and 112 make the app open its update screen. */
    public synchronized void setUpdateCode(int code) {
        try {
            data.getJSONObject("update").put("error_code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether checkFeePayment reports the app as active for this school. */
    public synchronized void setAppActive(String schoolCode, boolean active) {
        try {
            findSchool(schoolCode).put("app_active", active);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live state (seed plus every change), for tests to inspect. */
    public synchronized JSONObject data() {
        return data;
    }

    /** "METHOD apiName" of every request answered so far. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- endpoints ----

    private JSONObject login(Call c) throws Refusal, JSONException {
        String userName = c.need("user_name").trim();
        String password = c.need("password");
        c.need("school_code");
        JSONObject user = userByName(c.school, userName);
        if (user == null || !user.getString("password").equals(password))
            throw new Refusal("Invalid user name or password.");
        user.put("device_id", c.opt("device_id"));
        user.put("device_token", c.opt("device_token"));

        int sessionId = c.school.getInt("current_session_id");
        JSONObject result = sessionData(c.school, user, sessionId);
        result.put("role_id", user.getInt("role_id"));
        result.put("user_id", user.getInt("id"));
        result.put("name", user.getString("name"));
        result.put("avatar", user.optString("avatar"));
        result.put("session_id", sessionId);
        result.put("sessions", c.school.getJSONArray("sessions"));
        result.put("about_us_url", c.school.optString("about_us_url"));
        result.put("is_declaration", user.optInt("is_declaration"));
        result.put("declaration", c.school.optString("declaration"));
        JSONArray menus = new JSONArray();
        JSONObject names = data.getJSONObject("menu_names");
        JSONArray ids = user.getJSONArray("menus");
        for (int i = 0; i < ids.length(); i++)
            menus.put(new JSONObject().put("id", ids.getInt(i)).put("name", names.optString(ids.getInt(i) + "")));
        result.put("menus", menus);
        return ok(result);
    }

    private JSONObject sessionChange(Call c) throws Refusal, JSONException {
        JSONObject user = userById(c.school, c.needInt("user_id"));
        int sessionId = c.needInt("session_id");
        if (byId(c.school.getJSONArray("sessions"), sessionId) == null)
            throw new Refusal("Session not found.");
        return ok(sessionData(c.school, user, sessionId));
    }

    private JSONObject saveDeclaration(Call c) throws Refusal, JSONException {
        JSONObject user = userById(c.school, c.needInt("user_id"));
        int roleId = c.needInt("role_id");
        c.need("device_id");
        JSONObject declaration;
        try {
            declaration = new JSONObject(c.need("declaration_data"));
        } catch (JSONException e) {
            throw new Refusal("Declaration data is not valid.");
        }
        if (roleId != user.getInt("role_id"))
            throw new Refusal("User not found.");
        if (!"true".equals(declaration.optString("i_confirm")))
            throw new Refusal("Please confirm the declaration.");
        if (roleId != 5 && roleId != 9
                && (declaration.optString("name").trim().isEmpty() || declaration.optString("address").trim().isEmpty()))
            throw new Refusal("Please enter your name and address.");
        user.put("declaration_data", declaration);
        user.put("device_data", c.opt("device_data"));
        user.put("is_declaration", 0);
        return message(true, "Declaration saved.");
    }

    private JSONObject checkUpdates(Call c) throws Refusal, JSONException {
        c.needInt("user_id");
        JSONObject update = data.getJSONObject("update");
        int code = update.getInt("error_code");
        JSONObject text = update.getJSONObject("texts").optJSONObject(code + "");
        return new JSONObject().put("error_code", code)
                .put("title", text == null ? "" : text.getString("title"))
                .put("message", text == null ? "" : text.getString("message"));
    }

    private JSONObject forgotPassword(Call c) throws Refusal, JSONException {
        JSONObject user = userByName(c.school, c.need("user_name").trim());
        if (user == null)
            throw new Refusal("No account found with this user name.");
        user.put("password_reset_requested", true);
        return message(true, "Password reset details have been sent to your registered mobile number.");
    }

    /** user_id carries the user name (ApiRequest.changePassword). */
    private JSONObject changePassword(Call c) throws Refusal, JSONException {
        String who = c.need("user_id").trim();
        String password = c.need("password");
        if (password.length() < 3)
            throw new Refusal("The password must have at least 3 characters.");
        JSONObject user = userByName(c.school, who);
        if (user == null)
            throw new Refusal("User not found.");
        user.put("password", password);
        return message(true, "Password changed successfully.");
    }

    private JSONObject logout(Call c) throws Refusal, JSONException {
        JSONObject user = userById(c.school, c.needInt("user_id"));
        user.remove("device_id");
        user.remove("device_token");
        return message(true, "Logged out.");
    }

    private JSONObject checkFeePayment(Call c) throws Refusal, JSONException {
        c.needInt("role_id");
        userById(c.school, c.needInt("user_id"));
        c.needInt("session_id");
        boolean active = c.school.optBoolean("app_active", true);
        return new JSONObject().put("success", true)
                .put("message", active ? "" : c.school.optString("inactive_message"))
                .put("result", new JSONObject().put("flag", active));
    }

    private JSONObject fileUploadLimit(Call c) throws Refusal, JSONException {
        userById(c.school, c.needInt("user_id"));
        return ok(new JSONObject().put("maxLimit", c.school.getInt("upload_limit_mb")));
    }

    // ---- replies built from the data ----

    /**
     * The part of the login reply that depends on the session; it is also the whole
     * sessionChange reply.
     */
    private JSONObject sessionData(JSONObject school, JSONObject user, int sessionId) throws JSONException {
        JSONObject result = new JSONObject();
        int role = user.getInt("role_id");
        result.put("route_id", user.optInt("route_id"));
        result.put("route_code", user.optString("route_code"));
        result.put("designation", user.optString("designation"));
        result.put("lat", school.getString("lat"));
        result.put("lng", school.getString("lng"));
        if (role == 100) {
            JSONArray schools = new JSONArray();
            JSONArray ids = user.getJSONArray("school_ids");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject s = byId(data.getJSONArray("schools"), ids.getInt(i));
                if (s != null)
                    schools.put(new JSONObject().put("id", s.getInt("id"))
                            .put("school_code", s.getString("code")).put("school_name", s.getString("name")));
            }
            result.put("schools", schools);
            return result;
        }
        result.put("attendance_type", school.getInt("attendance_type"));
        result.put("school_name", school.getString("name"));
        result.put("time_slots", school.getJSONArray("time_slots"));
        boolean teacher = false;
        for (int r : TEACHER_ROLES)
            teacher |= r == role;
        if (teacher || (role != 4 && role != 5)) {
            result.put("class_lists", classList(school, user, sessionId));
        } else {
            if (user.has("children"))
                result.put("student_lists", studentList(school, user, sessionId));
            result.put("specification", classList(school, user, sessionId));
        }
        return result;
    }

    /** The user's class sections in the session, in the shape ClassSectionRepository parses. */
    private JSONArray classList(JSONObject school, JSONObject user, int sessionId) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray ids = user.optJSONArray("class_section_ids");
        JSONArray classTeacherOf = user.optJSONArray("class_teacher_of");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject cs = byId(school.getJSONArray("class_sections"), ids.getInt(i));
            if (cs == null || cs.getInt("session_id") != sessionId)
                continue;
            JSONObject entry = classSection(school, cs);
            entry.put("is_class_teacher", contains(classTeacherOf, cs.getInt("id")) ? 1 : 0);
            list.put(entry);
        }
        return list;
    }

    private JSONObject classSection(JSONObject school, JSONObject cs) throws JSONException {
        String className = byId(school.getJSONArray("classes"), cs.getInt("class_id")).getString("name");
        String sectionName = byId(school.getJSONArray("sections"), cs.getInt("section_id")).getString("name");
        JSONArray papers = new JSONArray();
        JSONArray paperIds = cs.getJSONArray("paper_ids");
        for (int i = 0; i < paperIds.length(); i++) {
            JSONObject paper = byId(school.getJSONArray("papers"), paperIds.getInt(i));
            papers.put(new JSONObject().put("Paper", new JSONObject().put("id", paper.getInt("id")).put("name", paper.getString("name"))));
        }
        return new JSONObject().put("id", cs.getInt("id")).put("name", className + " - " + sectionName)
                .put("class_section_id", cs.getInt("id"))
                .put("class_id", cs.getInt("class_id")).put("class_name", className)
                .put("section_id", cs.getInt("section_id")).put("section_name", sectionName)
                .put("Papers", papers);
    }

    /** The user's children enrolled in the session, in the shape StudentRepository parses. */
    private JSONArray studentList(JSONObject school, JSONObject user, int sessionId) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray children = user.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            JSONObject student = byId(school.getJSONArray("students"), children.getInt(i));
            JSONArray enrolments = student.getJSONArray("enrolments");
            for (int j = 0; j < enrolments.length(); j++) {
                JSONObject enrolment = enrolments.getJSONObject(j);
                if (enrolment.getInt("session_id") != sessionId)
                    continue;
                JSONObject cs = byId(school.getJSONArray("class_sections"), enrolment.getInt("class_section_id"));
                list.put(new JSONObject().put("id", enrolment.getInt("id"))
                        .put("class_section_id", cs.getInt("id"))
                        .put("session_id", sessionId)
                        .put("name", student.getString("name"))
                        .put("student_id", student.getInt("id"))
                        .put("class", classSection(school, cs).getString("name"))
                        .put("image", student.optString("image"))
                        .put("route_id", student.optInt("route_id"))
                        .put("gender", student.optString("gender"))
                        .put("route_code", student.optString("route_code"))
                        .put("dob", student.optString("dob")));
            }
        }
        return list;
    }

    static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("success", true).put("result", result);
    }

    static JSONObject message(boolean success, String message) throws JSONException {
        return new JSONObject().put("success", success).put("message", message);
    }

    static JSONObject failure(String message) throws JSONException {
        return message(false, message).put("messages", new JSONObject().put("message", message));
    }

    // ---- lookups ----

    JSONObject findSchool(String code) throws JSONException {
        JSONArray schools = data.getJSONArray("schools");
        for (int i = 0; i < schools.length(); i++)
            if (schools.getJSONObject(i).getString("code").equalsIgnoreCase(code))
                return schools.getJSONObject(i);
        return null;
    }

    static JSONObject userByName(JSONObject school, String userName) throws JSONException {
        JSONArray users = school.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("user_name").equalsIgnoreCase(userName))
                return users.getJSONObject(i);
        return null;
    }

    static JSONObject userById(JSONObject school, int id) throws Refusal, JSONException {
        JSONObject user = byId(school.getJSONArray("users"), id);
        if (user == null)
            throw new Refusal("User not found.");
        return user;
    }

    static JSONObject byId(JSONArray array, int id) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).getInt("id") == id)
                return array.getJSONObject(i);
        return null;
    }

    /** "Class 1 - A" for a class_sections entry. */
    static String sectionName(JSONObject school, JSONObject cs) throws JSONException {
        return byId(school.getJSONArray("classes"), cs.getInt("class_id")).getString("name") + " - "
                + byId(school.getJSONArray("sections"), cs.getInt("section_id")).getString("name");
    }

    static String sectionName(JSONObject school, int classSectionId) throws JSONException {
        return sectionName(school, byId(school.getJSONArray("class_sections"), classSectionId));
    }

    /** {student, enrolment} of a student session id, or null. */
    static JSONObject[] enrolment(JSONObject school, int studentSessionId) throws JSONException {
        JSONArray students = school.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            JSONObject enrolment = byId(students.getJSONObject(i).getJSONArray("enrolments"), studentSessionId);
            if (enrolment != null)
                return new JSONObject[]{students.getJSONObject(i), enrolment};
        }
        return null;
    }

    static boolean contains(JSONArray array, int value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++)
            if (array.getInt(i) == value)
                return true;
        return false;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            // /{schoolCode}/api/{apiName}
            String[] parts = exchange.getRequestURI().getRawPath().split("/", 4);
            Endpoint endpoint = parts.length == 4 && parts[2].equals("api") ? endpoints.get(decode(parts[3])) : null;
            if (endpoint == null) {
                status = 404;
                body = failure("Not found.").toString();
            } else {
                Map<String, String> params = new HashMap<>();
                parseForm(exchange.getRequestURI().getRawQuery(), params);
                if ("POST".equals(exchange.getRequestMethod()))
                    parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
                requests.add(exchange.getRequestMethod() + " " + decode(parts[3]));
                synchronized (this) {
                    JSONObject school = findSchool(decode(parts[1]));
                    if (school == null) {
                        body = failure("School is not registered.").toString();
                    } else {
                        try {
                            body = endpoint.answer(new Call(school, params)).toString();
                        } catch (Refusal refusal) {
                            body = failure(refusal.getMessage()).toString();
                        }
                    }
                }
            }
        } catch (RuntimeException | JSONException e) {
            // A fault in the data or in this class, not in the request.
            e.printStackTrace();
            status = 500;
            body = "{\"success\":false,\"message\":\"Internal error.\",\"messages\":{\"message\":\"Internal error.\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                into.put(decode(pair), "");
            else
                into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    interface Endpoint {
        JSONObject answer(Call call) throws Refusal, JSONException;
    }

    /** A request refused with a message; answered with the success:false reply. */
    static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    /** One request: its school and its query and form fields together. */
    static class Call {
        final JSONObject school;
        final Map<String, String> params;

        Call(JSONObject school, Map<String, String> params) {
            this.school = school;
            this.params = params;
        }

        String need(String name) throws Refusal {
            String value = params.get(name);
            if (value == null || value.isEmpty())
                throw new Refusal("Missing field: " + name);
            return value;
        }

        int needInt(String name) throws Refusal {
            try {
                return Integer.parseInt(need(name).trim());
            } catch (NumberFormatException e) {
                throw new Refusal("Invalid field: " + name);
            }
        }

        String opt(String name) {
            return params.getOrDefault(name, "");
        }
    }
}
