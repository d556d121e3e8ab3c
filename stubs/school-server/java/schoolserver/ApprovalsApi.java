package schoolserver;

import static schoolserver.SchoolServer.byId;
import static schoolserver.SchoolServer.contains;
import static schoolserver.SchoolServer.enrolment;
import static schoolserver.SchoolServer.sectionName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The lists of the approval tabs (menu 3): staff and student leave requests (v1/leaves, type=2
 * for the students'), event requests, expense requests, and the homework posts with their
 * approval state (v1/activity/pendingHomeworks). Seeded from approvals-data.json into
 * data()["approvals"][schoolCode]; the homework posts are the school's "activities" that PostsApi
 * keeps, so homework the app posts is listed too. A decision (v1/leaves/update_status and the
 * like, v1/activity/approval_status) changes the stored status, so later lists show it.
 */
public class ApprovalsApi {

    static void register(SchoolServer server) {
        try {
            server.data().put("approvals", SchoolServer.readJson("approvals-data.json").getJSONObject("schools"));
        } catch (JSONException e) {
            throw new IllegalStateException("approvals-data.json could not be read", e);
        }
        server.register("v1/leaves", c -> leaves(server, c));
        server.register("v1/event_request.json", c -> requests(server, c, "event_requests"));
        server.register("v1/expense_request", c -> requests(server, c, "expense_requests"));
        server.register("v1/activity/pendingHomeworks", c -> homeworks(server, c));
        server.register("v1/leaves/update_status", c -> decide(server, c, "leaves"));
        server.register("v1/event_request/update_status", c -> decide(server, c, "event_requests"));
        server.register("v1/expense_request/update_status", c -> decide(server, c, "expense_requests"));
        server.register("v1/activity/approval_status", c -> decideHomework(server, c));
    }

    private static JSONObject of(SchoolServer server, SchoolServer.Call c) throws JSONException {
        JSONObject all = server.data().getJSONObject("approvals");
        String code = c.school.getString("code");
        if (!all.has(code))
            all.put(code, new JSONObject().put("leaves", new JSONArray()).put("event_requests", new JSONArray())
                    .put("expense_requests", new JSONArray()).put("homework_decisions", new JSONObject()));
        return all.getJSONObject(code);
    }

    /** The asking user, who must hold the role the request names. */
    private static JSONObject asker(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        if (c.needInt("role_id") != user.getInt("role_id"))
            throw new SchoolServer.Refusal("You are not allowed to see these requests.");
        return user;
    }

    // ---- endpoints ----

    /**
     * Leave requests of the session: the staff's, or with type=2 the students'. The CEO sees every
     * student's; other users the students of the class sections they teach.
     */
    private static JSONObject leaves(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = asker(c);
        int sessionId = c.needInt("session_id");
        int type = c.opt("type").isEmpty() ? 1 : c.needInt("type");
        List<JSONObject> rows = new ArrayList<>();
        JSONArray leaves = of(server, c).getJSONArray("leaves");
        for (int i = 0; i < leaves.length(); i++) {
            JSONObject leave = leaves.getJSONObject(i);
            if (leave.getInt("session_id") != sessionId || leave.getInt("type") != type)
                continue;
            String name;
            if (type == 2) {
                JSONObject[] student = enrolment(c.school, leave.getInt("student_session_id"));
                int section = student[1].getInt("class_section_id");
                if (user.getInt("role_id") != 100 && !contains(user.optJSONArray("class_section_ids"), section))
                    continue;
                name = student[0].getString("name") + " (" + sectionName(c.school, section) + ")";
            } else {
                name = SchoolServer.userById(c.school, leave.getInt("user_id")).getString("name");
            }
            String days = leave.getString("from_date").equals(leave.getString("to_date")) ? leave.getString("from_date")
                    : leave.getString("from_date") + " to " + leave.getString("to_date");
            rows.add(new JSONObject().put("id", leave.getInt("id"))
                    .put("title", leave.getString("leave_type") + ": " + days)
                    .put("description", leave.getString("reason"))
                    .put("name", name)
                    .put("date", leave.getString("created_date"))
                    .put("status", leave.getInt("status")));
        }
        return page(rows, c);
    }

    /** Event or expense requests of the session, with the requester's name. */
    private static JSONObject requests(SchoolServer server, SchoolServer.Call c, String kind) throws SchoolServer.Refusal, JSONException {
        asker(c);
        int sessionId = c.needInt("session_id");
        List<JSONObject> rows = new ArrayList<>();
        JSONArray requests = of(server, c).getJSONArray(kind);
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            if (request.getInt("session_id") != sessionId)
                continue;
            JSONObject row = new JSONObject().put("id", request.getInt("id"))
                    .put("title", request.getString("title"))
                    .put("description", request.getString("description"))
                    .put("name", SchoolServer.userById(c.school, request.getInt("user_id")).getString("name"))
                    .put("date", request.getString("created_date"))
                    .put("status", request.getInt("status"));
            if (request.has("amount"))
                row.put("amount", request.getString("amount"));
            rows.add(row);
        }
        return page(rows, c);
    }

    /**
     * One page of rows, newest first: those older than last_sync_date (the date of the previous
     * page's last row), at most limit; no_of_pages counts the pages left from there.
     */
    static JSONObject page(List<JSONObject> rows, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int limit = c.needInt("limit");
        String cursor = c.opt("last_sync_date");
        List<JSONObject> left = new ArrayList<>();
        for (JSONObject row : rows)
            if (cursor.isEmpty() || row.getString("date").compareTo(cursor) < 0)
                left.add(row);
        left.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        JSONArray lists = new JSONArray();
        for (int i = 0; i < left.size() && i < limit; i++)
            lists.put(left.get(i));
        return SchoolServer.ok(new JSONObject().put("no_of_pages", (left.size() + limit - 1) / limit).put("lists", lists));
    }

    /**
     * The session's homework posts, newest first, each with approval_status 1 approved, 2 rejected
     * or 3 pending. The request names no user (only session_id), so a post counts as read once
     * any user who approves (a role other than 4 and 5) has read it. No cursor is sent: one page.
     */
    private static JSONObject homeworks(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int sessionId = c.needInt("session_id");
        JSONObject decisions = of(server, c).getJSONObject("homework_decisions");
        JSONArray activities = c.school.optJSONArray("activities");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; activities != null && i < activities.length(); i++) {
            JSONObject a = activities.getJSONObject(i);
            if (a.getBoolean("active") && a.getInt("session_id") == sessionId && a.getInt("type_id") == 3)
                found.add(a);
        }
        found.sort((a, b) -> b.optString("created_date").compareTo(a.optString("created_date")));
        JSONArray rows = new JSONArray();
        for (JSONObject a : found) {
            JSONObject sender = SchoolServer.userById(c.school, a.getInt("sender_id"));
            int section = a.getInt("class_section_id");
            JSONObject cs = byId(c.school.getJSONArray("class_sections"), section);
            boolean read = false;
            JSONArray readBy = a.getJSONArray("read_by");
            for (int i = 0; i < readBy.length(); i++) {
                JSONObject reader = byId(c.school.getJSONArray("users"), readBy.getInt(i));
                read |= reader != null && reader.getInt("role_id") != 4 && reader.getInt("role_id") != 5;
            }
            rows.put(new JSONObject().put("id", a.getInt("id"))
                    .put("ago_time", a.getString("created_date").substring(0, 10))
                    .put("created_date", a.getString("created_date"))
                    .put("created_by", sender.getString("name"))
                    .put("avatar", sender.optString("avatar"))
                    .put("title", a.optString("title"))
                    .put("description", a.getString("description"))
                    .put("type_id", 3)
                    .put("ActivityType", "Homework")
                    .put("read_status", read ? 1 : 0)
                    .put("class_name", cs == null ? "" : byId(c.school.getJSONArray("classes"), cs.getInt("class_id")).getString("name"))
                    .put("section_name", cs == null ? "" : byId(c.school.getJSONArray("sections"), cs.getInt("section_id")).getString("name"))
                    .put("class_section_id", section)
                    .put("is_delete", 0).put("is_chat", 0).put("is_edit", 0)
                    .put("session_id", sessionId)
                    .put("sender_id", a.getInt("sender_id"))
                    .put("chat_count", 0)
                    .put("media", a.getJSONArray("media"))
                    .put("approval_status", decisions.optInt(a.getInt("id") + "", 3)));
        }
        return SchoolServer.ok(new JSONObject().put("no_of_pages", rows.length() > 0 ? 1 : 0).put("activity_lists", rows));
    }

    /** The status a decision sends: 1 approve, 2 reject. */
    private static int decision(SchoolServer.Call c) throws SchoolServer.Refusal {
        int status = c.needInt("status");
        if (status != 1 && status != 2)
            throw new SchoolServer.Refusal("Invalid status.");
        return status;
    }

    /**
     * Approves or rejects a pending request of the session. Nobody decides their own request; a
     * student's leave is decided by the CEO or a teacher of the student's class, as the list shows.
     */
    private static JSONObject decide(SchoolServer server, SchoolServer.Call c, String kind) throws SchoolServer.Refusal, JSONException {
        JSONObject user = asker(c);
        int status = decision(c);
        JSONObject request = byId(of(server, c).getJSONArray(kind), c.needInt("id"));
        if (request == null || request.getInt("session_id") != c.needInt("session_id"))
            throw new SchoolServer.Refusal("Request not found.");
        if (request.optInt("user_id") == user.getInt("id"))
            throw new SchoolServer.Refusal("You cannot decide your own request.");
        if (request.optInt("type") == 2 && user.getInt("role_id") != 100 && !contains(user.optJSONArray("class_section_ids"),
                enrolment(c.school, request.getInt("student_session_id"))[1].getInt("class_section_id")))
            throw new SchoolServer.Refusal("This request is not yours to decide.");
        if (request.getInt("status") != 0)
            throw new SchoolServer.Refusal("This request is already decided.");
        request.put("status", status).put("decided_by", user.getInt("id"));
        return SchoolServer.message(true, status == 1 ? "Request approved." : "Request rejected.");
    }

    /**
     * Approves or rejects a pending homework post of the session with the reason given. Parents and
     * role-4 users don't decide homework, and nobody decides their own post.
     */
    private static JSONObject decideHomework(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = asker(c);
        int status = decision(c);
        if (user.getInt("role_id") == 4 || user.getInt("role_id") == 5)
            throw new SchoolServer.Refusal("You are not allowed to approve homework.");
        JSONArray activities = c.school.optJSONArray("activities");
        JSONObject post = activities == null ? null : byId(activities, c.needInt("activity_id"));
        if (post == null || !post.getBoolean("active") || post.getInt("type_id") != 3 || post.getInt("session_id") != c.needInt("session_id"))
            throw new SchoolServer.Refusal("Homework not found.");
        if (post.getInt("sender_id") == user.getInt("id"))
            throw new SchoolServer.Refusal("You cannot decide your own request.");
        JSONObject approvals = of(server, c);
        if (approvals.getJSONObject("homework_decisions").optInt(post.getInt("id") + "", 3) != 3)
            throw new SchoolServer.Refusal("This request is already decided.");
        approvals.getJSONObject("homework_decisions").put(post.getInt("id") + "", status);
        if (!approvals.has("homework_remarks"))
            approvals.put("homework_remarks", new JSONObject());
        approvals.getJSONObject("homework_remarks").put(post.getInt("id") + "", c.opt("remark"));
        return SchoolServer.message(true, status == 1 ? "Homework approved." : "Homework rejected.");
    }
}
