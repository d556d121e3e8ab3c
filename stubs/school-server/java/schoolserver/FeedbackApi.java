package schoolserver;

import static schoolserver.SchoolServer.byId;
import static schoolserver.SchoolServer.contains;
import static schoolserver.SchoolServer.sectionName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The feedback area of the stand-in: messages between parents (role 5) and staff, either about a
 * child's class section (menu feedback) or under a post (an activity's thread). Each stored
 * message has its sender, its recipient (0 in a thread: everyone in it), class section, session,
 * activity (0 outside a thread), paper, text, time, read flag and attachment. The seed
 * (feedback-data.json, keyed by school code) is copied into the school's data under "feedback" on
 * first use, so sent messages show in later lists and a reset brings the seed back.
 */
class FeedbackApi {

    private static final String STORED = "yyyy-MM-dd HH:mm:ss";
    private static final String SHOWN = "dd MMM, yyyy hh:mm a";

    static void register(SchoolServer server) {
        server.register("feedback/feedbackUsers", FeedbackApi::feedbackUsers);
        server.register("feedback/parentFilterData", FeedbackApi::parentFilterData);
        server.register("feedback/feedbackListV2", c -> feedbackList(c, false));
        server.register("feedback/activityFeedback", c -> feedbackList(c, true));
        server.register("feedback/saveFeedbackV2", c -> saveFeedback(c, false));
        server.register("feedback/saveActivityFeedback", c -> saveFeedback(c, true));
    }

    /** The school's stored messages, seeded on first use. */
    private static JSONArray messages(JSONObject school) throws JSONException {
        JSONArray messages = school.optJSONArray("feedback");
        if (messages == null) {
            JSONObject seed = SchoolServer.readJson("feedback-data.json").optJSONObject(school.getString("code"));
            messages = seed == null ? new JSONArray() : seed.getJSONArray("feedback");
            school.put("feedback", messages);
        }
        return messages;
    }

    // ---- endpoints ----

    /**
     * type 1: the people the user has feedback conversations with (outside threads), one entry per
     * person, newest first, unread if they sent the user an unread message; with a class section,
     * only conversations in it (messages tied to no section count in every one).
     * type 2: the parents of the students of a class section (or of all the user's sections), to
     * start a conversation with. role_type is the other side's role; 5 gives parent entries.
     */
    private static JSONObject feedbackUsers(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject me = SchoolServer.userById(c.school, c.needInt("user_id"));
        c.needInt("role_id");
        int sessionId = c.needInt("session_id");
        int type = c.needInt("type");
        int roleType = c.needInt("role_type");
        int sectionId = c.opt("class_section_id").isEmpty() ? 0 : c.needInt("class_section_id");
        int myId = me.getInt("id");
        JSONArray result = new JSONArray();

        if (type == 2) {
            if (roleType != 5)
                return SchoolServer.ok(result);
            JSONArray users = c.school.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject parent = users.getJSONObject(i);
                JSONArray children = parent.optJSONArray("children");
                for (int j = 0; parent.getInt("role_id") == 5 && children != null && j < children.length(); j++) {
                    JSONObject student = byId(c.school.getJSONArray("students"), children.getInt(j));
                    int studentSection = sectionOf(student, sessionId);
                    if (studentSection == 0 || (sectionId > 0 ? studentSection != sectionId : !contains(me.optJSONArray("class_section_ids"), studentSection)))
                        continue;
                    result.put(new JSONObject().put("parent_id", parent.getInt("id"))
                            .put("father_name", student.optString("father_name", parent.getString("name")))
                            .put("student_name", student.getString("name"))
                            .put("stu_image", student.optString("image")).put("class_section_id", studentSection));
                }
            }
            return SchoolServer.ok(result);
        }

        List<JSONObject> mine = new ArrayList<>();
        JSONArray messages = messages(c.school);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (m.getInt("session_id") == sessionId && m.getInt("activity_id") == 0
                    && (m.getInt("user_id") == myId || m.getInt("sent_to_user_id") == myId))
                mine.add(m);
        }
        // Newest message first, so each conversation is met first at its latest message.
        mine.sort((a, b) -> b.optString("created").compareTo(a.optString("created")));
        Map<Integer, JSONObject> conversations = new LinkedHashMap<>();
        Map<Integer, Integer> sections = new HashMap<>();
        for (JSONObject m : mine) {
            int otherId = m.getInt("user_id") == myId ? m.getInt("sent_to_user_id") : m.getInt("user_id");
            JSONObject other = byId(c.school.getJSONArray("users"), otherId);
            int section = m.getInt("class_section_id");
            if (other == null || other.getInt("role_id") != roleType || (sectionId > 0 && section != 0 && section != sectionId))
                continue;
            JSONObject entry = conversations.get(otherId);
            if (entry == null) {
                entry = new JSONObject().put("role_id", roleType).put("created_date", shown(m.getString("created"))).put("is_read", 1);
                if (roleType != 5)
                    entry.put("user_id", otherId).put("staff_name", other.getString("name"))
                            .put("role", roleName(other)).put("avatar", other.optString("avatar"));
                conversations.put(otherId, entry);
            }
            // A parent's row names the child of the newest message tied to a class section.
            if (!sections.containsKey(otherId) || (sections.get(otherId) == 0 && section != 0))
                sections.put(otherId, section);
            if (m.getInt("sent_to_user_id") == myId && m.getInt("is_read") == 0)
                entry.put("is_read", 0);
        }
        for (int otherId : conversations.keySet()) {
            if (roleType != 5)
                continue;
            JSONObject other = byId(c.school.getJSONArray("users"), otherId);
            int section = sections.get(otherId);
            JSONObject student = childIn(c.school, other, section, sessionId);
            conversations.get(otherId).put("parent_id", otherId)
                    .put("father_name", student == null ? other.getString("name") : student.optString("father_name", other.getString("name")))
                    .put("class_section", section == 0 ? "" : sectionName(c.school, section)).put("class_section_id", section)
                    .put("student_name", student == null ? "" : student.getString("name"))
                    .put("stu_image", student == null ? "" : student.optString("image"));
        }
        for (JSONObject entry : conversations.values())
            result.put(entry);
        return SchoolServer.ok(result);
    }

    /** The staff who teach the class section (the recipients a parent can pick) and its papers. */
    private static JSONObject parentFilterData(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        SchoolServer.userById(c.school, c.needInt("user_id"));
        c.needInt("role_id");
        int sessionId = c.needInt("session_id");
        int sectionId = c.needInt("class_section_id");
        JSONObject cs = byId(c.school.getJSONArray("class_sections"), sectionId);
        if (cs == null || cs.getInt("session_id") != sessionId)
            throw new SchoolServer.Refusal("Class section not found.");
        JSONArray teachers = new JSONArray();
        JSONArray users = c.school.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getInt("role_id") != 5 && contains(user.optJSONArray("class_section_ids"), sectionId))
                teachers.put(new JSONObject().put("id", user.getInt("id")).put("name", user.getString("name"))
                        .put("role_name", roleName(user)));
        }
        JSONArray papers = new JSONArray();
        JSONArray paperIds = cs.getJSONArray("paper_ids");
        for (int i = 0; i < paperIds.length(); i++) {
            JSONObject paper = byId(c.school.getJSONArray("papers"), paperIds.getInt(i));
            papers.put(new JSONObject().put("id", paper.getInt("id")).put("name", paper.getString("name")));
        }
        return SchoolServer.ok(new JSONObject().put("teacherData", teachers).put("papersData", papers));
    }

    /**
     * Menu mode (feedbackListV2): the messages user_id sent or received outside threads, in the
     * class section if one is given (messages tied to no section show in every one). Thread mode
     * (activityFeedback): the activity's messages; a parent sees only those sent by, to, or to
     * everyone with them. Both give the newest `limit` messages (older than last_sync_date when
     * given), oldest first, and mark the ones addressed to the reader as read.
     */
    private static JSONObject feedbackList(SchoolServer.Call c, boolean thread) throws SchoolServer.Refusal, JSONException {
        c.needInt("role_id");
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        int userId = user.getInt("id");
        int sessionId = c.needInt("session_id");
        int limit = c.needInt("limit");
        if (limit < 1)
            throw new SchoolServer.Refusal("Invalid field: limit");
        int activityId = thread ? c.needInt("activity_id") : (c.opt("activity_id").isEmpty() ? 0 : c.needInt("activity_id"));
        int sectionId = thread || c.opt("class_section_id").isEmpty() ? 0 : c.needInt("class_section_id");
        int readerId = thread ? userId : SchoolServer.userById(c.school, c.needInt("my_user_id")).getInt("id");
        String before = c.opt("last_sync_date");

        List<JSONObject> found = new ArrayList<>();
        JSONArray messages = messages(c.school);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            int from = m.getInt("user_id"), to = m.getInt("sent_to_user_id");
            if (m.getInt("session_id") != sessionId || m.getInt("activity_id") != activityId)
                continue;
            if (thread ? user.getInt("role_id") == 5 && from != userId && to != userId && to != 0
                    : (from != userId && to != userId) || (readerId != userId && from != readerId && to != readerId)
                    || (sectionId > 0 && m.getInt("class_section_id") != 0 && m.getInt("class_section_id") != sectionId))
                continue;
            found.add(m);
        }
        found.sort((a, b) -> a.optString("created").compareTo(b.optString("created")));
        int pages = (found.size() + limit - 1) / limit;
        int end = found.size();
        if (!before.isEmpty())
            while (end > 0 && found.get(end - 1).getString("created").compareTo(before) >= 0)
                end--;
        JSONArray lists = new JSONArray();
        for (int i = Math.max(0, end - limit); i < end; i++) {
            JSONObject m = found.get(i);
            if (m.getInt("sent_to_user_id") == readerId)
                m.put("is_read", 1);
            lists.put(item(c.school, m));
        }
        return SchoolServer.ok(new JSONObject().put("no_of_pages", pages).put("lists", lists)).put("code", 200);
    }

    /**
     * Stores a message. Outside a thread it needs a recipient; a reply in a thread may go to one
     * person or, without sent_to_user_id, to everyone in it. A message needs text or a file.
     */
    private static JSONObject saveFeedback(SchoolServer.Call c, boolean thread) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        if (c.needInt("role_id") != user.getInt("role_id"))
            throw new SchoolServer.Refusal("User not found.");
        int sessionId = c.needInt("session_id");
        int sectionId = c.needInt("class_section_id");
        int activityId = thread ? c.needInt("activity_id") : (c.opt("activity_id").isEmpty() ? 0 : c.needInt("activity_id"));
        int to = c.opt("sent_to_user_id").isEmpty() ? 0 : SchoolServer.userById(c.school, c.needInt("sent_to_user_id")).getInt("id");
        if (to == 0 && activityId == 0)
            throw new SchoolServer.Refusal("Please select the person to send to.");
        String text = c.opt("comments").trim();
        String file = c.opt("file_path");
        if (text.isEmpty() && file.isEmpty())
            throw new SchoolServer.Refusal("Please write a message or attach a file.");
        JSONArray media = new JSONArray();
        if (!file.isEmpty())
            media.put(new JSONObject().put("file_path", file).put("media_name", c.opt("name"))
                    .put("media_type", c.need("media_type")).put("m_type", c.needInt("m_type")));

        JSONArray messages = messages(c.school);
        int id = 1;
        for (int i = 0; i < messages.length(); i++)
            id = Math.max(id, messages.getJSONObject(i).getInt("id") + 1);
        messages.put(new JSONObject().put("id", id).put("user_id", user.getInt("id")).put("sent_to_user_id", to)
                .put("class_section_id", sectionId).put("session_id", sessionId).put("activity_id", activityId)
                .put("paper_id", c.opt("paper_id").isEmpty() ? 0 : c.needInt("paper_id"))
                .put("msg", text).put("created", new SimpleDateFormat(STORED, Locale.ENGLISH).format(new Date()))
                .put("is_read", 0).put("media", media));
        return SchoolServer.ok(new JSONObject().put("feedback_id", id));
    }

    // ---- replies built from the data ----

    /** One message in the shape AlmanacParser.parseFeedback reads. */
    private static JSONObject item(JSONObject school, JSONObject m) throws JSONException {
        JSONObject from = byId(school.getJSONArray("users"), m.getInt("user_id"));
        JSONObject to = byId(school.getJSONArray("users"), m.getInt("sent_to_user_id"));
        JSONObject parent = from.getInt("role_id") == 5 ? from : to != null && to.getInt("role_id") == 5 ? to : null;
        JSONObject student = parent == null ? null : childIn(school, parent, m.getInt("class_section_id"), m.getInt("session_id"));
        JSONObject paper = byId(school.getJSONArray("papers"), m.getInt("paper_id"));
        return new JSONObject().put("user_id", from.getInt("id")).put("msg", m.getString("msg"))
                .put("feedback_id", m.getInt("id")).put("avatar", from.optString("avatar"))
                .put("role", roleName(from)).put("role_id", from.getInt("role_id"))
                .put("send_to", to == null ? "" : to.getString("name"))
                .put("paper_name", paper == null ? "" : paper.getString("name"))
                .put("student_name", student == null ? "" : student.getString("name"))
                .put("created_by", from.getString("name"))
                .put("feedback_created_date", m.getString("created"))
                .put("f_created_date", shown(m.getString("created")))
                .put("media", m.getJSONArray("media"));
    }

    private static String roleName(JSONObject user) throws JSONException {
        String designation = user.optString("designation");
        return !designation.isEmpty() ? designation : user.getInt("role_id") == 5 ? "Parent" : "Staff";
    }

    private static String shown(String stored) {
        try {
            return new SimpleDateFormat(SHOWN, Locale.ENGLISH).format(new SimpleDateFormat(STORED, Locale.ENGLISH).parse(stored));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parent's child enrolled in the class section in the session, or null. */
    private static JSONObject childIn(JSONObject school, JSONObject parent, int sectionId, int sessionId) throws JSONException {
        JSONArray children = parent.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject student = byId(school.getJSONArray("students"), children.getInt(i));
            if (student != null && sectionOf(student, sessionId) == sectionId)
                return student;
        }
        return null;
    }

    /** The class section the student is enrolled in for the session, 0 if none. */
    private static int sectionOf(JSONObject student, int sessionId) throws JSONException {
        JSONArray enrolments = student.getJSONArray("enrolments");
        for (int i = 0; i < enrolments.length(); i++)
            if (enrolments.getJSONObject(i).getInt("session_id") == sessionId)
                return enrolments.getJSONObject(i).getInt("class_section_id");
        return 0;
    }


}
