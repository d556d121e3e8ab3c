package schoolserver;

import static schoolserver.SchoolServer.byId;
import static schoolserver.SchoolServer.contains;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The posts ("activities") of a school: the feeds (v1/activity.json, the CEO's ceo_activity, the
 * events list), new and edited posts from the posting and diary edit services (v1/activity/add,
 * then activity_callback_url, which makes a post visible), deletion and read marks. Seeded from
 * posts-data.json into each school's "activities"; what the app posts is stored there.
 * S3Store answers the file uploads the posting service makes.
 */
public class PostsApi {

    private static final String DATE = "yyyy-MM-dd HH:mm:ss";

    static void register(SchoolServer server) {
        JSONObject seed = SchoolServer.readJson("posts-data.json");
        try {
            JSONArray schools = server.data().getJSONArray("schools");
            JSONObject perSchool = seed.getJSONObject("schools");
            for (int i = 0; i < schools.length(); i++) {
                JSONObject school = schools.getJSONObject(i);
                JSONObject posts = perSchool.optJSONObject(school.getString("code"));
                school.put("activities", posts == null ? new JSONArray() : posts.getJSONArray("activities"));
                school.put("next_activity_id", posts == null ? 1 : posts.getInt("next_activity_id"));
                school.put("next_media_id", posts == null ? 1 : posts.getInt("next_media_id"));
                school.put("activity_types", seed.getJSONObject("activity_types"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.register("v1/activity.json", call -> list(call, false, false));
        server.register("v1/activity/ceo_activity", call -> list(call, true, false));
        server.register("v1/activity/events", call -> list(call, false, true));
        server.register("v1/activity/add", PostsApi::add);
        server.register("v1/activity/postActivity.json", PostsApi::edit);
        server.register("v1/activity/activity_callback_url", PostsApi::activate);
        server.register("v1/activity/activityDelete", PostsApi::delete);
        server.register("activity/read_status", PostsApi::readStatus);
    }

    // ---- endpoints ----

    /**
     * One page of the posts the user may see, newest first. last_sync_date is the created_date of
     * the last post of the previous page; no_of_pages counts the pages left from there.
     */
    private static JSONObject list(SchoolServer.Call c, boolean ceo, boolean events) throws SchoolServer.Refusal, JSONException {
        int sessionId = c.needInt("session_id");
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        int role = c.needInt("role_id");
        if (role != user.getInt("role_id") || (ceo && role != 100))
            throw new SchoolServer.Refusal("You are not allowed to see these posts.");
        int limit = c.needInt("limit");
        int type = events ? 6 : c.opt("activity_type").isEmpty() ? 0 : c.needInt("activity_type");
        String cursor = c.opt("last_sync_date");
        String[] range = c.opt("date_range").isEmpty() ? null : c.opt("date_range").split("--");

        // Which class sections are listed: the one asked for (a parent's current child, a
        // teacher's class thread), else the user's own and their own posts; the CEO's feed all.
        List<Integer> sections = new ArrayList<>();
        boolean ownPosts = c.opt("class_section_id").isEmpty();
        if (!ownPosts)
            sections.add(c.needInt("class_section_id"));
        if (role == 5) {
            if (ownPosts || !isChildIn(c.school, user, c.needInt("student_id"), sections.get(0), sessionId))
                throw new SchoolServer.Refusal("Student not found.");
        } else if (ownPosts) {
            JSONArray own = user.optJSONArray("class_section_ids");
            for (int i = 0; own != null && i < own.length(); i++)
                sections.add(own.getInt(i));
        }
        boolean all = role == 100 && ownPosts;

        List<JSONObject> found = new ArrayList<>();
        JSONArray activities = c.school.getJSONArray("activities");
        for (int i = 0; i < activities.length(); i++) {
            JSONObject a = activities.getJSONObject(i);
            if (!a.getBoolean("active") || a.getInt("session_id") != sessionId)
                continue;
            if (type != 0 && a.getInt("type_id") != type)
                continue;
            int section = a.getInt("class_section_id");
            if (!all && section != 0 && !sections.contains(section) && !(ownPosts && a.getInt("sender_id") == user.getInt("id")))
                continue;
            String day = a.getString("created_date").substring(0, 10);
            if (range != null && (day.compareTo(range[0]) < 0 || day.compareTo(range[range.length - 1]) > 0))
                continue;
            if (!cursor.isEmpty() && a.getString("created_date").compareTo(cursor) >= 0)
                continue;
            found.add(a);
        }
        found.sort((a, b) -> {
            int byDate = b.optString("created_date").compareTo(a.optString("created_date"));
            return byDate != 0 ? byDate : b.optInt("id") - a.optInt("id");
        });

        JSONArray rows = new JSONArray();
        for (int i = 0; i < found.size() && i < limit; i++)
            rows.put(row(c.school, found.get(i), user));
        return SchoolServer.ok(new JSONObject()
                .put("no_of_pages", (found.size() + limit - 1) / limit)
                .put("activity_lists", rows));
    }

    /**
     * A new post; it is listed once activity_callback_url has been called for it. Without a class
     * section it is for the whole school (the CEO's notices), which only the CEO may post. With
     * activity_id (the diary edit) the sender's post gets the new text and files instead.
     */
    private static JSONObject add(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject sender = SchoolServer.userById(c.school, c.needInt("sender_id"));
        int section = c.opt("class_section_id").isEmpty() ? 0 : c.needInt("class_section_id");
        int sessionId = c.needInt("session_id");
        int type = c.needInt("type");
        String localCreated = c.need("local_created");
        String description = c.opt("description").trim();
        // Diary entries (type 9) are the school's (class section 0), written by its staff.
        boolean schoolDiary = type == 9 && section == 0 && sender.getInt("role_id") != 5;
        if (sender.getInt("role_id") != 100 && !schoolDiary && !contains(sender.optJSONArray("class_section_ids"), section))
            throw new SchoolServer.Refusal("You are not assigned to this class.");

        JSONArray media = new JSONArray();
        for (int i = 0; c.params.containsKey("files[" + i + "][file_name]"); i++) {
            String prefix = "files[" + i + "]";
            int mediaId = c.school.getInt("next_media_id");
            c.school.put("next_media_id", mediaId + 1);
            media.put(new JSONObject().put("id", mediaId).put("is_download", 1)
                    .put("file_name", c.need(prefix + "[file_name]"))
                    .put("thumb_name", c.opt(prefix + "[thumb_name]"))
                    .put("media_name", c.opt(prefix + "[media_name]"))
                    .put("ext", c.opt(prefix + "[ext]"))
                    .put("media_type", c.needInt(prefix + "[media_type]"))
                    .put("m_type", c.needInt(prefix + "[m_type]")));
        }
        if (description.isEmpty() && media.length() == 0)
            throw new SchoolServer.Refusal("Please write something or attach a file.");
        if (!c.opt("activity_id").isEmpty()) {
            JSONObject activity = activity(c.school, c.needInt("activity_id"));
            if (sender.getInt("role_id") != 100 && activity.getInt("sender_id") != sender.getInt("id"))
                throw new SchoolServer.Refusal("You can edit only your own posts.");
            activity.put("description", description).put("media", media).put("local_created", localCreated);
            return SchoolServer.ok(activity.getInt("id"));
        }

        int id = c.school.getInt("next_activity_id");
        c.school.put("next_activity_id", id + 1);
        c.school.getJSONArray("activities").put(new JSONObject().put("id", id)
                .put("session_id", sessionId).put("type_id", type).put("class_section_id", section)
                .put("sender_id", sender.getInt("id")).put("active", false)
                .put("title", "").put("description", description)
                .put("local_created", localCreated)
                .put("created_date", new SimpleDateFormat(DATE, Locale.ENGLISH).format(new Date()))
                .put("read_by", new JSONArray()).put("media", media));
        return SchoolServer.ok(id);
    }

    /**
     * A post changed by its sender (the CEO any post): the new title and text; the files sent are
     * the ones added on the edit screen and join those the post has.
     */
    private static JSONObject edit(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        int role = c.needInt("role_id");
        JSONObject activity = activity(c.school, c.needInt("id"));
        if (role != user.getInt("role_id") || (role != 100 && activity.getInt("sender_id") != user.getInt("id")))
            throw new SchoolServer.Refusal("You can edit only your own posts.");
        String title = c.opt("title").equals("null") ? "" : c.opt("title").trim();
        String description = c.opt("description").equals("null") ? "" : c.opt("description").trim();
        JSONArray media = new JSONArray();
        for (int i = 0; c.params.containsKey("files[" + i + "][file_name]"); i++) {
            String prefix = "files[" + i + "]";
            int mediaId = c.school.getInt("next_media_id");
            c.school.put("next_media_id", mediaId + 1);
            media.put(new JSONObject().put("id", mediaId)
                    .put("is_download", c.needInt(prefix + "[is_download]"))
                    .put("file_name", c.need(prefix + "[file_name]"))
                    .put("thumb_name", c.opt(prefix + "[thumb_name]"))
                    .put("media_name", c.opt(prefix + "[media_name]"))
                    .put("ext", c.opt(prefix + "[ext]"))
                    .put("media_type", c.needInt(prefix + "[media_type]"))
                    .put("m_type", c.needInt(prefix + "[m_type]")));
        }
        if (title.isEmpty() && description.isEmpty() && media.length() == 0 && activity.getJSONArray("media").length() == 0)
            throw new SchoolServer.Refusal("Please write something or attach a file.");
        for (int i = 0; i < media.length(); i++)
            activity.getJSONArray("media").put(media.get(i));
        activity.put("title", title).put("description", description).put("local_created", c.need("local_created"));
        return new JSONObject().put("success", true);
    }

    private static JSONObject activate(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject activity = activity(c.school, c.needInt("activity_id"));
        activity.put("active", true);
        return new JSONObject().put("success", true);
    }

    /** Posters delete their own posts; the CEO any post. */
    private static JSONObject delete(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        int role = c.needInt("role_id");
        JSONObject activity = activity(c.school, c.needInt("activity_id"));
        if (role != 100 && activity.getInt("sender_id") != user.getInt("id"))
            throw new SchoolServer.Refusal("You can delete only your own posts.");
        JSONArray activities = c.school.getJSONArray("activities");
        for (int i = 0; i < activities.length(); i++)
            if (activities.getJSONObject(i) == activity)
                activities.remove(i);
        return SchoolServer.message(true, "Activity deleted successfully.");
    }

    private static JSONObject readStatus(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        c.needInt("session_id");
        JSONObject activity = activity(c.school, c.needInt("activity_id"));
        if (!contains(activity.getJSONArray("read_by"), user.getInt("id")))
            activity.getJSONArray("read_by").put(user.getInt("id"));
        return new JSONObject().put("success", true);
    }

    // ---- replies built from the data ----

    /** One post in the shape AlmanacParser.parseAlmanac reads, as this user sees it. */
    private static JSONObject row(JSONObject school, JSONObject a, JSONObject user) throws SchoolServer.Refusal, JSONException {
        JSONObject sender = SchoolServer.userById(school, a.getInt("sender_id"));
        String className = "";
        String sectionName = "";
        JSONObject cs = byId(school.getJSONArray("class_sections"), a.getInt("class_section_id"));
        if (cs != null) {
            className = byId(school.getJSONArray("classes"), cs.getInt("class_id")).getString("name");
            sectionName = byId(school.getJSONArray("sections"), cs.getInt("section_id")).getString("name");
        }
        boolean own = a.getInt("sender_id") == user.getInt("id");
        JSONObject row = new JSONObject()
                .put("id", a.getInt("id"))
                .put("ago_time", ago(a.getString("created_date")))
                .put("created_date", a.getString("created_date"))
                .put("created_by", sender.getString("name"))
                .put("avatar", sender.optString("avatar"))
                .put("title", a.optString("title"))
                .put("description", a.getString("description"))
                .put("type_id", a.getInt("type_id"))
                .put("ActivityType", school.getJSONObject("activity_types").optString(a.getInt("type_id") + "", "Update"))
                .put("read_status", own || contains(a.getJSONArray("read_by"), user.getInt("id")) ? 1 : 0)
                .put("class_name", className)
                .put("class_section_id", a.getInt("class_section_id"))
                .put("section_name", sectionName)
                .put("is_delete", own || user.getInt("role_id") == 100 ? 1 : 0)
                .put("is_chat", 0)
                .put("is_edit", 0)
                .put("session_id", a.getInt("session_id"))
                .put("sender_id", a.getInt("sender_id"))
                .put("chat_count", 0)
                .put("media", a.getJSONArray("media"));
        if (own || user.getInt("role_id") == 100)
            row.put("edit_fields", a.optString("title").isEmpty() ? new JSONArray().put("description") : new JSONArray().put("title").put("description"));
        if (a.has("event_date"))
            row.put("event_start_date", a.getString("event_start_date")).put("event_date", a.getString("event_date"));
        return row;
    }

    static String ago(String created) {
        try {
            long minutes = (System.currentTimeMillis() - new SimpleDateFormat(DATE, Locale.ENGLISH).parse(created).getTime()) / 60000;
            if (minutes < 1)
                return "just now";
            if (minutes < 60)
                return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
            if (minutes < 60 * 24)
                return minutes / 60 + (minutes < 120 ? " hour ago" : " hours ago");
            long days = minutes / (60 * 24);
            if (days < 30)
                return days + (days == 1 ? " day ago" : " days ago");
            if (days < 365)
                return days / 30 + (days < 60 ? " month ago" : " months ago");
            return days / 365 + (days < 730 ? " year ago" : " years ago");
        } catch (ParseException e) {
            return "";
        }
    }

    private static boolean isChildIn(JSONObject school, JSONObject user, int studentId, int section, int sessionId) throws JSONException {
        if (!contains(user.optJSONArray("children"), studentId))
            return false;
        JSONArray enrolments = byId(school.getJSONArray("students"), studentId).getJSONArray("enrolments");
        for (int i = 0; i < enrolments.length(); i++) {
            JSONObject e = enrolments.getJSONObject(i);
            if (e.getInt("session_id") == sessionId && e.getInt("class_section_id") == section)
                return true;
        }
        return false;
    }

    private static JSONObject activity(JSONObject school, int id) throws SchoolServer.Refusal, JSONException {
        JSONObject activity = byId(school.getJSONArray("activities"), id);
        if (activity == null)
            throw new SchoolServer.Refusal("Activity not found.");
        return activity;
    }

    /**
     * Path-style S3 for the bucket the app uploads to (/udteschool/{key}): PUT stores the object
     * in memory and answers its MD5 as ETag, as the SDK checks; GET serves it back.
     */
    public static class S3Store implements HttpHandler {

        public static final String BUCKET = "udteschool";

        private final Map<String, byte[]> objects = new TreeMap<>();
        private final Map<String, String> types = new TreeMap<>();
        /** How many of the next uploads are denied, as S3 denies one it refuses access to. */
        public volatile int deniedPuts;

        public synchronized void put(String key, byte[] content, String contentType) {
            objects.put(key, content);
            types.put(key, contentType);
        }

        public synchronized byte[] get(String key) {
            return objects.get(key);
        }

        public synchronized List<String> keys() {
            return new ArrayList<>(objects.keySet());
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // The key is whatever follows the first 12 characters of the path (the bucket name
            // plus its two slashes), and the bucket name in the path is never compared with
            // BUCKET. Every request is therefore served from this one in-memory store. S3 instead
            // resolves each bucket named in the path separately.
            String key = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(BUCKET.length() + 2), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            byte[] body = new byte[0];
            int status = 200;
            if ("PUT".equals(method) && deniedPuts > 0) {
                exchange.getRequestBody().readAllBytes();
                deniedPuts--;
                status = 403;
                // This AccessDenied document carries only Code and Key. S3's error documents also
                // include a Message and a RequestId.
                body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>AccessDenied</Code><Key>" + key + "</Key></Error>")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
            } else if ("PUT".equals(method) && !key.isEmpty()) {
                byte[] content = exchange.getRequestBody().readAllBytes();
                // Objects live only in this map for as long as the process runs. A PUT to an
                // existing key replaces the stored bytes and type, as S3 does for a bucket without
                // versioning.
                put(key, content, exchange.getRequestHeaders().getFirst("Content-Type"));
                exchange.getResponseHeaders().set("ETag", "\"" + md5(content) + "\"");
            } else if ("GET".equals(method) && get(key) != null) {
                // A GET here returns the body and Content-Type but no ETag or Last-Modified
                // header. S3 sends both with every object it returns.
                body = get(key);
                String type;
                synchronized (this) {
                    type = types.get(key);
                }
                exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            } else {
                // Any method other than GET and PUT gets 405 MethodNotAllowed, including DELETE
                // and HEAD. S3 supports deleting an object and reading its headers with HEAD. A
                // PUT to the bucket itself (an empty key) also lands here.
                status = "GET".equals(method) ? 404 : 405;
                // The error document names only Code and Key. S3's NoSuchKey and other errors also
                // carry Message and RequestId elements.
                body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + (status == 404 ? "NoSuchKey" : "MethodNotAllowed")
                        + "</Code><Key>" + key + "</Key></Error>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }

        private static String md5(byte[] content) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(content))
                    hex.append(String.format("%02x", b));
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
