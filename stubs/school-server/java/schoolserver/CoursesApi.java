package schoolserver;

import static schoolserver.SchoolServer.byId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The course endpoints: the DLPM course (its lookup on the course host, the course-code check and
 * the lesson list, whose addresses the lookup hands out and which point back at this server) and
 * the virtual classes (list, theme/week/day options, papers, meeting configuration, attendance on
 * joining). Seeded from courses-data.json into the server's data under "courses", per school code;
 * verified codes and attendance are kept there too.
 */
class CoursesApi {

    private static final String KEY = "courses";
    /** The DLPM lesson list has no limit parameter; the course host pages by this size. */
    private static final int DLPM_PAGE = 15;
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    static void register(SchoolServer server) {
        try {
            state(server);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.register("DlpmCourse/getDlpmApi", call -> dlpmApi(server, call));
        server.register("DlpmCourse/verifyCode", call -> verifyCode(server, call));
        server.register("DlpmCourse/lessons", call -> lessons(server, call));
        server.register("v1/activity/activityV2", call -> virtualClasses(server, call));
        server.register("v1/activity/getLmThemeDetails", call -> themeDetails(server, call));
        server.register("paper/papersList", call -> papers(server, call));
        server.register("v1/activity/getVirtualClassConfig", call -> virtualClassConfig(server, call));
        server.register("activity/vcAttendance", call -> vcAttendance(server, call));
    }

    // ---- DLPM course ----

    /** Hands out the addresses of the code check ("api") and of the lesson list ("api2"). */
    private static JSONObject dlpmApi(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        String code = c.school.getString("code");
        if (!code.equalsIgnoreCase(c.need("school_code")))
            throw new SchoolServer.Refusal("School not found.");
        SchoolServer.userById(c.school, c.needInt("user_id"));
        c.needInt("role_id");
        JSONObject dlpm = area(server, c).getJSONObject("dlpm");
        if (!dlpm.getBoolean("enabled"))
            throw new SchoolServer.Refusal(dlpm.getString("disabled_message"));
        String base = String.format(server.baseUrlPattern(), code) + "DlpmCourse/";
        return SchoolServer.ok(new JSONObject().put("api", base + "verifyCode").put("api2", base + "lessons"));
    }

    /** A known code enrols the user in its course and answers the course's options. */
    private static JSONObject verifyCode(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        c.needInt("role_id");
        if (!c.school.getString("code").equalsIgnoreCase(c.need("school_code")))
            throw new SchoolServer.Refusal("School not found.");
        JSONObject course = course(area(server, c), c.need("code").trim());
        if (course == null)
            throw new SchoolServer.Refusal("This course code is not valid.");
        enrolments(area(server, c)).put(user.getInt("id") + "", course.getString("code"));
        return SchoolServer.ok(new JSONObject().put("Themes", course.getJSONArray("themes"))
                .put("Topics", course.getJSONArray("topics")).put("Chapters", course.getJSONArray("chapters")));
    }

    /** The lessons of the user's course for one theme, chapter and topic, newest first. */
    private static JSONObject lessons(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        c.needInt("role_id");
        JSONObject area = area(server, c);
        String enrolled = enrolments(area).optString(user.getInt("id") + "");
        JSONObject course = enrolled.isEmpty() ? null : course(area, enrolled);
        if (course == null)
            throw new SchoolServer.Refusal("Please verify your course code first.");
        String theme = c.need("theme_id");
        String chapter = c.need("chapter_id");
        String topic = c.need("topic_id");
        List<JSONObject> found = new ArrayList<>();
        JSONArray lessons = course.getJSONArray("lessons");
        for (int i = 0; i < lessons.length(); i++) {
            JSONObject lesson = lessons.getJSONObject(i);
            if (lesson.getString("theme_id").equals(theme) && lesson.getString("chapter_id").equals(chapter)
                    && lesson.getString("topic_id").equals(topic))
                found.add(lesson);
        }
        JSONArray items = new JSONArray();
        int pages = page(found, c.opt("sync_date"), DLPM_PAGE, items);
        for (int i = 0; i < items.length(); i++) {
            JSONObject lesson = items.getJSONObject(i);
            items.put(i, new JSONObject().put("id", lesson.getInt("id"))
                    .put("ago_time", ago(lesson.getString("created_date")))
                    .put("created_date", lesson.getString("created_date"))
                    .put("created_by", lesson.getString("created_by"))
                    .put("title", lesson.getString("title"))
                    .put("description", lesson.getString("description"))
                    .put("ActivityType", "Lesson")
                    .put("read_status", 0)
                    .put("media", lesson.getJSONArray("media")));
        }
        return SchoolServer.ok(new JSONObject().put("no_of_pages", pages).put("activity_lists", items));
    }

    private static JSONObject course(JSONObject area, String code) throws JSONException {
        JSONArray courses = area.getJSONObject("dlpm").getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++)
            if (courses.getJSONObject(i).getString("code").equalsIgnoreCase(code))
                return courses.getJSONObject(i);
        return null;
    }

    private static JSONObject enrolments(JSONObject area) throws JSONException {
        if (!area.has("dlpm_enrolments"))
            area.put("dlpm_enrolments", new JSONObject());
        return area.getJSONObject("dlpm_enrolments");
    }

    // ---- virtual classes ----

    /**
     * The activity list with activity_type 15 (the only type stored here): the classes of the
     * given class section, else of the sections the user teaches or whose pupils are the user's
     * children (all for role 100), in the session, narrowed by date, paper and theme/week/day.
     */
    private static JSONObject virtualClasses(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        int role = c.needInt("role_id");
        int sessionId = c.needInt("session_id");
        int limit = c.needInt("limit");
        String type = c.opt("activity_type");
        List<Integer> sections = new ArrayList<>();
        if (!c.opt("class_section_id").isEmpty()) {
            sections.add(c.needInt("class_section_id"));
            if (role == 5 && !enrolled(c.school, user, c.needInt("student_id"), sections.get(0), sessionId))
                throw new SchoolServer.Refusal("Student not found in this class.");
        } else if (role != 100) {
            sections = userSections(c.school, user);
        }
        String day = c.opt("date_range").length() >= 10 ? c.opt("date_range").substring(0, 10) : "";

        boolean allSections = role == 100 && sections.isEmpty();

        List<JSONObject> found = new ArrayList<>();
        JSONArray classes = area(server, c).getJSONArray("virtual_classes");
        for (int i = 0; (type.isEmpty() || type.equals("15")) && i < classes.length(); i++) {
            JSONObject vc = classes.getJSONObject(i);
            if (vc.getInt("session_id") != sessionId || !vc.getString("created_date").startsWith(day))
                continue;
            if (!allSections && !sections.contains(vc.getInt("class_section_id")))
                continue;
            if (matches(c, "paper_id", vc.getInt("paper_id") + "") && matches(c, "theme_id", vc.getString("theme_id"))
                    && matches(c, "week_id", vc.getString("week_id")) && matches(c, "day_id", vc.getString("day_id")))
                found.add(vc);
        }
        JSONArray items = new JSONArray();
        int pages = page(found, c.opt("last_sync_date"), limit, items);
        for (int i = 0; i < items.length(); i++)
            items.put(i, virtualClassItem(c.school, items.getJSONObject(i), user));
        return SchoolServer.ok(new JSONObject().put("no_of_pages", pages).put("chat_label", "Chat").put("activity_lists", items));
    }

    private static JSONObject virtualClassItem(JSONObject school, JSONObject vc, JSONObject user) throws JSONException {
        JSONObject cs = byId(school.getJSONArray("class_sections"), vc.getInt("class_section_id"));
        JSONArray readBy = vc.optJSONArray("read_by");
        boolean read = false;
        for (int i = 0; readBy != null && i < readBy.length(); i++)
            read |= readBy.getInt(i) == user.getInt("id");
        return new JSONObject().put("id", vc.getInt("id"))
                .put("ago_time", ago(vc.getString("created_date")))
                .put("created_date", vc.getString("created_date"))
                .put("created_by", vc.getString("created_by"))
                .put("title", vc.getString("title"))
                .put("description", vc.getString("description"))
                .put("type_id", 15)
                .put("ActivityType", "Virtual Class")
                .put("read_status", read ? 1 : 0)
                .put("class_name", byId(school.getJSONArray("classes"), cs.getInt("class_id")).getString("name"))
                .put("class_section_id", cs.getInt("id"))
                .put("section_name", byId(school.getJSONArray("sections"), cs.getInt("section_id")).getString("name"))
                .put("youtube_url", vc.getString("youtube_url"))
                .put("meeting_id", vc.getString("meeting_id"))
                .put("meeting_password", vc.getString("meeting_password"))
                .put("session_id", vc.getInt("session_id"))
                .put("sender_id", vc.getInt("sender_id"))
                .put("is_delete", 0).put("is_chat", 0).put("is_edit", 0)
                .put("media", vc.has("media") ? vc.getJSONArray("media") : new JSONArray());
    }

    private static JSONObject themeDetails(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        SchoolServer.userById(c.school, c.needInt("user_id"));
        c.needInt("role_id");
        c.needInt("session_id");
        return SchoolServer.ok(area(server, c).getJSONObject("lm_themes"));
    }

    /** The papers of the user's class sections (of the school for role 100), in the sections' order. */
    private static JSONObject papers(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        List<Integer> ids = new ArrayList<>();
        if (c.needInt("role_id") == 100) {
            JSONArray all = c.school.getJSONArray("papers");
            for (int i = 0; i < all.length(); i++)
                ids.add(all.getJSONObject(i).getInt("id"));
        } else {
            int sessionId = c.school.getInt("current_session_id");
            for (int sectionId : userSections(c.school, user)) {
                JSONObject cs = byId(c.school.getJSONArray("class_sections"), sectionId);
                JSONArray paperIds = cs.getJSONArray("paper_ids");
                for (int i = 0; cs.getInt("session_id") == sessionId && i < paperIds.length(); i++)
                    if (!ids.contains(paperIds.getInt(i)))
                        ids.add(paperIds.getInt(i));
            }
        }
        JSONArray result = new JSONArray();
        for (int id : ids)
            result.put(new JSONObject().put("id", id).put("name", byId(c.school.getJSONArray("papers"), id).getString("name")));
        return SchoolServer.ok(result);
    }

    private static JSONObject virtualClassConfig(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        if (c.needInt("role_id") == 5 && !userSections(c.school, user).contains(c.needInt("class_section_id")))
            throw new SchoolServer.Refusal("Class section not found.");
        c.needInt("session_id");
        JSONObject config = area(server, c).optJSONObject("virtual_class_config");
        if (config == null)
            throw new SchoolServer.Refusal("Virtual classes are not set up for your school.");
        return SchoolServer.ok(config);
    }

    /** Joining a class is recorded as attendance of the user (of the child for role 5). */
    private static JSONObject vcAttendance(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        int activityId = c.needInt("activity_id");
        JSONObject area = area(server, c);
        if (byId(area.getJSONArray("virtual_classes"), activityId) == null)
            throw new SchoolServer.Refusal("Virtual class not found.");
        JSONObject record = new JSONObject().put("activity_id", activityId).put("user_id", user.getInt("id"))
                .put("session_id", c.needInt("session_id")).put("class_section_id", c.needInt("class_section_id"))
                .put("joined", new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date()));
        if (!c.opt("student_session_id").isEmpty())
            record.put("student_session_id", c.needInt("student_session_id"));
        area.getJSONArray("virtual_class_attendance").put(record);
        return SchoolServer.message(true, "Attendance marked.");
    }

    // ---- shared ----

    /** This area's state by school code, in the server's data; loaded again after a reset. */
    private static JSONObject state(SchoolServer server) throws JSONException {
        JSONObject data = server.data();
        if (!data.has(KEY)) {
            data.put(KEY, SchoolServer.readJson("courses-data.json").getJSONObject("schools"));
        }
        return data.getJSONObject(KEY);
    }

    private static JSONObject area(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject area = state(server).optJSONObject(c.school.getString("code"));
        if (area == null)
            throw new SchoolServer.Refusal("Courses are not set up for your school.");
        return area;
    }

    /** The class sections the user teaches, or those of the user's children's enrolments. */
    private static List<Integer> userSections(JSONObject school, JSONObject user) throws JSONException {
        List<Integer> sections = new ArrayList<>();
        JSONArray ids = user.optJSONArray("class_section_ids");
        for (int i = 0; ids != null && i < ids.length(); i++)
            sections.add(ids.getInt(i));
        JSONArray children = user.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONArray enrolments = byId(school.getJSONArray("students"), children.getInt(i)).getJSONArray("enrolments");
            for (int j = 0; j < enrolments.length(); j++)
                sections.add(enrolments.getJSONObject(j).getInt("class_section_id"));
        }
        return sections;
    }

    private static boolean enrolled(JSONObject school, JSONObject user, int studentId, int sectionId, int sessionId) throws JSONException {
        JSONArray children = user.optJSONArray("children");
        JSONObject student = byId(school.getJSONArray("students"), studentId);
        boolean child = false;
        for (int i = 0; children != null && i < children.length(); i++)
            child |= children.getInt(i) == studentId;
        if (!child || student == null)
            return false;
        JSONArray enrolments = student.getJSONArray("enrolments");
        for (int i = 0; i < enrolments.length(); i++)
            if (enrolments.getJSONObject(i).getInt("class_section_id") == sectionId
                    && enrolments.getJSONObject(i).getInt("session_id") == sessionId)
                return true;
        return false;
    }

    /** An absent or empty filter matches everything. */
    private static boolean matches(SchoolServer.Call c, String filter, String value) {
        return c.opt(filter).isEmpty() || c.opt(filter).equals(value);
    }

    /**
     * Sorts newest first, puts into page the items created before the cursor (all for an empty
     * cursor), at most limit of them, and answers the number of pages of the whole list.
     */
    private static int page(List<JSONObject> items, String cursor, int limit, JSONArray page) throws JSONException {
        items.sort((a, b) -> b.optString("created_date").compareTo(a.optString("created_date")));
        for (JSONObject item : items)
            if (page.length() < limit && (cursor.isEmpty() || item.getString("created_date").compareTo(cursor) < 0))
                page.put(item);
        return limit < 1 ? 1 : (items.size() + limit - 1) / limit;
    }

    private static String ago(String created) {
        try {
            long minutes = (System.currentTimeMillis() - new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(created).getTime()) / 60000;
            if (minutes < 60)
                return Math.max(minutes, 0) + " min ago";
            if (minutes < 60 * 24)
                return minutes / 60 + " hours ago";
            return minutes / (60 * 24) + " days ago";
        } catch (ParseException e) {
            return "";
        }
    }
}
