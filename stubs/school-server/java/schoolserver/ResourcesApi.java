package schoolserver;

import static schoolserver.SchoolServer.byId;
import static schoolserver.SchoolServer.contains;
import static schoolserver.SchoolServer.enrolment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The leave list (menu 18), the syllabus (menu 20), the e-class content (menu 13) and the school's
 * vehicles and route stops (menu 14). Seeded from resources-data.json into
 * data()["resources"][schoolCode]; the leave requests are the ones ApprovalsApi keeps, so both
 * screens show the same requests.
 */
class ResourcesApi {

    private static final String[] STATUSES = {"Pending", "Approved", "Rejected"};

    static void register(SchoolServer server) {
        JSONObject seed = SchoolServer.readJson("resources-data.json");
        try {
            server.data().put("resources", seed.getJSONObject("schools"));
            server.register("attendances/leave_list.json", c -> leaves(server, c));
            server.register("syllabus.json", c -> syllabus(server, c));
            server.register("syllabus/syllabus.json", c -> syllabus(server, c));
            server.register("eclasses/content_lists", c -> contents(server, c));
            server.register("vechicles/vehicles.json", c -> vehicles(server, c));
            // The route id is part of the path, so each stored route has its own endpoint.
            for (java.util.Iterator<String> codes = seed.getJSONObject("schools").keys(); codes.hasNext(); ) {
                JSONArray routes = seed.getJSONObject("schools").getJSONObject(codes.next()).getJSONArray("routes");
                for (int i = 0; i < routes.length(); i++) {
                    int routeId = routes.getJSONObject(i).getInt("id");
                    server.register("routes/get_stopage/" + routeId + ".json", c -> stopages(server, c, routeId));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("resources-data.json could not be read", e);
        }
    }

    /** The call's school's part of the named list; a school without one has none. */
    private static JSONArray of(SchoolServer server, SchoolServer.Call c, String kind) throws JSONException {
        JSONObject school = server.data().getJSONObject("resources").optJSONObject(c.school.getString("code"));
        return school == null ? new JSONArray() : school.getJSONArray(kind);
    }

    /** The session id, which must name one of the school's sessions. */
    private static int session(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int sessionId = c.needInt("session_id");
        if (byId(c.school.getJSONArray("sessions"), sessionId) == null)
            throw new SchoolServer.Refusal("Session not found.");
        return sessionId;
    }

    /**
     * The leave requests of the session: with role 5, user_id is a student session id and the
     * student's requests are listed; otherwise the user's own.
     */
    private static JSONObject leaves(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int id = c.needInt("user_id");
        int roleId = c.needInt("role_id");
        int sessionId = session(c);
        if (roleId == 5 ? enrolment(c.school, id) == null : SchoolServer.userById(c.school, id).getInt("role_id") != roleId)
            throw new SchoolServer.Refusal(roleId == 5 ? "Student not found." : "User not found.");
        JSONObject approvals = server.data().getJSONObject("approvals").optJSONObject(c.school.getString("code"));
        JSONArray leaves = approvals == null ? new JSONArray() : approvals.getJSONArray("leaves");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < leaves.length(); i++) {
            JSONObject leave = leaves.getJSONObject(i);
            if (leave.getInt("session_id") != sessionId || leave.getInt("type") != (roleId == 5 ? 2 : 1)
                    || leave.optInt(roleId == 5 ? "student_session_id" : "user_id") != id)
                continue;
            String days = leave.getString("from_date").equals(leave.getString("to_date")) ? leave.getString("from_date")
                    : leave.getString("from_date") + " to " + leave.getString("to_date");
            rows.put(new JSONObject().put("date", days)
                    .put("reason", leave.getString("leave_type") + ": " + leave.getString("reason"))
                    .put("status", STATUSES[leave.getInt("status")])
                    .put("admin_reason", leave.optString("admin_reason")));
        }
        return SchoolServer.ok(rows);
    }

    /**
     * The syllabus of a class section in the session, one entry per subject. The section must be
     * one the user teaches or one of the user's children's; the CEO may ask for any.
     */
    private static JSONObject syllabus(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        int sectionId = c.needInt("class_section_id");
        int sessionId = session(c);
        if (c.needInt("role_id") != user.getInt("role_id"))
            throw new SchoolServer.Refusal("User not found.");
        boolean allowed = user.getInt("role_id") == 100 || contains(user.optJSONArray("class_section_ids"), sectionId);
        JSONArray children = user.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONArray enrolments = byId(c.school.getJSONArray("students"), children.getInt(i)).getJSONArray("enrolments");
            for (int j = 0; j < enrolments.length(); j++)
                allowed |= enrolments.getJSONObject(j).getInt("class_section_id") == sectionId;
        }
        if (!allowed)
            throw new SchoolServer.Refusal("You are not allowed to see this syllabus.");
        JSONArray syllabus = of(server, c, "syllabus");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < syllabus.length(); i++) {
            JSONObject entry = syllabus.getJSONObject(i);
            if (entry.getInt("session_id") == sessionId && entry.getInt("class_section_id") == sectionId)
                rows.put(new JSONObject().put("name", byId(c.school.getJSONArray("papers"), entry.getInt("paper_id")).getString("name"))
                        .put("url", entry.getString("url")));
        }
        return SchoolServer.ok(rows);
    }

    /** The e-class content of the session, each item with its subject. */
    private static JSONObject contents(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int sessionId = session(c);
        JSONArray contents = of(server, c, "eclass_contents");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < contents.length(); i++) {
            JSONObject content = contents.getJSONObject(i);
            if (content.getInt("session_id") == sessionId)
                rows.put(new JSONObject().put("title", content.getString("title"))
                        .put("subject", byId(c.school.getJSONArray("papers"), content.getInt("paper_id")).getString("name"))
                        .put("url", content.getString("url")).put("media_type", content.getInt("media_type")));
        }
        return SchoolServer.ok(rows);
    }

    /** The school's vehicles. */
    private static JSONObject vehicles(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        session(c);
        return SchoolServer.ok(of(server, c, "vehicles"));
    }

    /** The stops of a route of the session, and the address of its vehicle's tracking page. */
    private static JSONObject stopages(SchoolServer server, SchoolServer.Call c, int routeId) throws SchoolServer.Refusal, JSONException {
        int sessionId = session(c);
        JSONObject route = byId(of(server, c, "routes"), routeId);
        if (route == null || route.getInt("session_id") != sessionId)
            throw new SchoolServer.Refusal("Route not found.");
        return SchoolServer.ok(new JSONObject().put("tracking_url", route.getString("tracking_url"))
                .put("stopages", route.getJSONArray("stopages")));
    }
}
