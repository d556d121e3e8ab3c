package schoolserver;

import static schoolserver.SchoolServer.byId;
import static schoolserver.SchoolServer.contains;
import static schoolserver.SchoolServer.userById;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Newsletters (activity type 23) and notices (type 1) of a school: the list (news.json, the
 * writer's own with MyCreated=1, else what is meant for the reader), the recipients a notice can
 * be sent to (news/getUserList: role 4 the teachers, role 6 the students), the SMS templates a
 * text can start from, and new news from the posting service (news/addV2). Seeded from
 * news-data.json into each school's "news"; what the app posts is stored there.
 */
class NewsApi {

    private static final String DATE = "yyyy-MM-dd HH:mm:ss";

    static void register(SchoolServer server) {
        JSONObject seed = SchoolServer.readJson("news-data.json");
        try {
            JSONArray schools = server.data().getJSONArray("schools");
            for (int i = 0; i < schools.length(); i++) {
                JSONObject school = schools.getJSONObject(i);
                JSONObject news = seed.getJSONObject("schools").optJSONObject(school.getString("code"));
                school.put("news", news == null ? new JSONArray() : news.getJSONArray("news"));
                school.put("next_news_id", news == null ? 1 : news.getInt("next_news_id"));
                school.put("sms_templates", news == null ? new JSONArray() : news.getJSONArray("sms_templates"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.register("news.json", NewsApi::list);
        server.register("news/getUserList", NewsApi::userList);
        server.register("smsTemplate/getSmsTemplate", NewsApi::templates);
        server.register("news/addV2", NewsApi::add);
    }

    // ---- endpoints ----

    /**
     * One page of news of the type asked for, newest first; last_sync_date is the created_date of
     * the last item of the previous page and no_of_pages counts the pages left from there. A
     * parent reads what is sent to the students of the class (the class of one of the children);
     * other readers what is sent to the teachers of their classes.
     */
    private static JSONObject list(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = userById(c.school, c.needInt("user_id"));
        int role = c.needInt("role_id");
        if (role != user.getInt("role_id"))
            throw new SchoolServer.Refusal("You are not allowed to see these news.");
        int sessionId = c.needInt("session_id");
        int type = c.needInt("activity_type");
        int limit = c.needInt("limit");
        int section = c.opt("class_section_id").isEmpty() ? 0 : c.needInt("class_section_id");
        boolean own = "1".equals(c.opt("MyCreated"));
        String cursor = c.opt("last_sync_date");
        List<Integer> children = role == 5 ? childrenIn(c.school, user, section, sessionId) : null;
        if (children != null && children.isEmpty())
            throw new SchoolServer.Refusal("Student not found.");

        List<JSONObject> found = new ArrayList<>();
        JSONArray news = c.school.getJSONArray("news");
        for (int i = 0; i < news.length(); i++) {
            JSONObject n = news.getJSONObject(i);
            if (n.getInt("session_id") != sessionId || n.getInt("type_id") != type)
                continue;
            if (!cursor.isEmpty() && n.getString("created_date").compareTo(cursor) >= 0)
                continue;
            int at = n.getInt("class_section_id");
            if (own) {
                if (n.getInt("sender_id") != user.getInt("id") || (section != 0 && at != section))
                    continue;
            } else {
                boolean inClass = section != 0 ? at == 0 || at == section
                        : at == 0 || role == 100 || contains(user.optJSONArray("class_section_ids"), at);
                boolean toReader = n.getInt("send_to") == 1;
                JSONArray ids = n.getJSONArray("sent_to_user_ids");
                if (children != null)
                    for (int child : children)
                        toReader |= contains(ids, child);
                else
                    toReader |= contains(ids, user.getInt("id"));
                if (n.getInt("notice_for") != (children != null ? 6 : 4) || !inClass || !toReader)
                    continue;
            }
            found.add(n);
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

    /** Role 4: the teachers (of the class, if one is given); any other role: the class's students. */
    private static JSONObject userList(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = userById(c.school, c.needInt("user_id"));
        int section = c.needInt("class_section_id");
        int sessionId = c.needInt("session_id");
        checkClass(c.school, user, section, sessionId);
        JSONArray result = new JSONArray();
        if (c.needInt("role_id") == 4) {
            JSONArray users = c.school.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.getInt("role_id") == 4 && (section == 0 || contains(u.optJSONArray("class_section_ids"), section)))
                    result.put(new JSONObject().put("user_id", u.getInt("id")).put("name", u.getString("name")));
            }
        } else {
            for (int id : studentsIn(c.school, section, sessionId))
                result.put(new JSONObject().put("user_id", id)
                        .put("name", byId(c.school.getJSONArray("students"), id).getString("name")));
        }
        return SchoolServer.ok(result);
    }

    private static JSONObject templates(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = userById(c.school, c.needInt("user_id"));
        if (c.needInt("role_id") != user.getInt("role_id"))
            throw new SchoolServer.Refusal("User not found.");
        c.needInt("session_id");
        return SchoolServer.ok(c.school.getJSONArray("sms_templates"));
    }

    /**
     * A new newsletter or notice. A notice goes to everyone (send_to 1) or to the chosen
     * recipients (send_to 2), who must be among those news/getUserList gives; a newsletter to
     * everyone it is for.
     */
    private static JSONObject add(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject sender = userById(c.school, c.needInt("sender_id"));
        int sessionId = c.needInt("session_id");
        int section = c.needInt("class_section_id");
        int type = c.needInt("activity_type");
        int noticeFor = c.needInt("notice_for");
        String subject = c.opt("notice_subject").trim();
        String notice = c.opt("notice").trim();
        String localCreated = c.need("local_created");
        if (type != 1 && type != 23)
            throw new SchoolServer.Refusal("Invalid activity type.");
        if (noticeFor != 4 && noticeFor != 6)
            throw new SchoolServer.Refusal("Please choose whom it is for.");
        if (subject.isEmpty())
            throw new SchoolServer.Refusal("Please enter the subject.");
        checkClass(c.school, sender, section, sessionId);

        int sendTo = type == 1 ? c.needInt("send_to") : 1;
        JSONArray ids = new JSONArray();
        for (int i = 0; sendTo == 2 && c.params.containsKey("sent_to_user_ids[" + i + "]"); i++) {
            int id = c.needInt("sent_to_user_ids[" + i + "]");
            JSONObject teacher = byId(c.school.getJSONArray("users"), id);
            boolean allowed = noticeFor == 4
                    ? teacher != null && teacher.getInt("role_id") == 4 && (section == 0 || contains(teacher.optJSONArray("class_section_ids"), section))
                    : studentsIn(c.school, section, sessionId).contains(id);
            if (!allowed)
                throw new SchoolServer.Refusal("Recipient not found.");
            ids.put(id);
        }
        if (sendTo == 2 && ids.length() == 0)
            throw new SchoolServer.Refusal("Please choose the recipients.");

        JSONArray media = new JSONArray();
        for (int i = 0; c.params.containsKey("files[" + i + "][file_name]"); i++) {
            String prefix = "files[" + i + "]";
            media.put(new JSONObject().put("id", i + 1).put("is_download", 1)
                    .put("file_name", c.need(prefix + "[file_name]"))
                    .put("thumb_name", c.opt(prefix + "[thumb_name]"))
                    .put("media_name", c.opt(prefix + "[media_name]"))
                    .put("media_type", c.needInt(prefix + "[media_type]"))
                    .put("m_type", c.needInt(prefix + "[m_type]")));
        }
        if (notice.isEmpty() && media.length() == 0)
            throw new SchoolServer.Refusal("Please write something or attach a file.");

        int id = c.school.getInt("next_news_id");
        c.school.put("next_news_id", id + 1);
        c.school.getJSONArray("news").put(new JSONObject().put("id", id)
                .put("session_id", sessionId).put("type_id", type).put("class_section_id", section)
                .put("sender_id", sender.getInt("id")).put("notice_for", noticeFor)
                .put("send_to", sendTo).put("sent_to_user_ids", ids)
                .put("title", subject).put("description", notice).put("local_created", localCreated)
                .put("created_date", new SimpleDateFormat(DATE, Locale.ENGLISH).format(new Date()))
                .put("media", media));
        return SchoolServer.ok(new JSONObject().put("id", id));
    }

    // ---- replies built from the data ----

    /** One item in the shape AlmanacParser.parseAlmanac reads. */
    private static JSONObject row(JSONObject school, JSONObject n, JSONObject user) throws SchoolServer.Refusal, JSONException {
        JSONObject cs = byId(school.getJSONArray("class_sections"), n.getInt("class_section_id"));
        return new JSONObject()
                .put("id", n.getInt("id"))
                .put("ago_time", PostsApi.ago(n.getString("created_date")))
                .put("created_date", n.getString("created_date"))
                .put("created_by", userById(school, n.getInt("sender_id")).getString("name"))
                .put("title", n.getString("title"))
                .put("description", n.getString("description"))
                .put("type_id", n.getInt("type_id"))
                .put("ActivityType", school.getJSONObject("activity_types").optString(n.getInt("type_id") + ""))
                .put("read_status", n.getInt("sender_id") == user.getInt("id") ? 1 : 0)
                .put("class_name", cs == null ? "" : byId(school.getJSONArray("classes"), cs.getInt("class_id")).getString("name"))
                .put("class_section_id", n.getInt("class_section_id"))
                .put("section_name", cs == null ? "" : byId(school.getJSONArray("sections"), cs.getInt("section_id")).getString("name"))
                .put("media", n.getJSONArray("media"));
    }

    /** A class of the session that the user teaches (any class, or 0 for the whole school, for the CEO). */
    private static void checkClass(JSONObject school, JSONObject user, int section, int sessionId) throws SchoolServer.Refusal, JSONException {
        JSONObject cs = byId(school.getJSONArray("class_sections"), section);
        if (user.getInt("role_id") == 100 ? section != 0 && (cs == null || cs.getInt("session_id") != sessionId)
                : cs == null || cs.getInt("session_id") != sessionId || !contains(user.optJSONArray("class_section_ids"), section))
            throw new SchoolServer.Refusal("You are not assigned to this class.");
    }

    /** Student ids enrolled in the class in the session (every class for 0). */
    private static List<Integer> studentsIn(JSONObject school, int section, int sessionId) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        JSONArray students = school.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            JSONArray enrolments = students.getJSONObject(i).getJSONArray("enrolments");
            for (int j = 0; j < enrolments.length(); j++) {
                JSONObject e = enrolments.getJSONObject(j);
                if (e.getInt("session_id") == sessionId && (section == 0 || e.getInt("class_section_id") == section))
                    ids.add(students.getJSONObject(i).getInt("id"));
            }
        }
        return ids;
    }

    /** The parent's children enrolled in the class in the session. */
    private static List<Integer> childrenIn(JSONObject school, JSONObject user, int section, int sessionId) throws JSONException {
        List<Integer> children = new ArrayList<>();
        for (int id : studentsIn(school, section, sessionId))
            if (section != 0 && contains(user.optJSONArray("children"), id))
                children.add(id);
        return children;
    }
}
