package schoolserver;

import static schoolserver.SchoolServer.byId;
import static schoolserver.SchoolServer.contains;
import static schoolserver.SchoolServer.userById;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The visitor register (the paged list, the look-up by the OTP a visitor brings, verifying a
 * visitor; the add-visitor form's person list and save) and the staff's verification documents
 * (e-docs: the list per user, the staff list the management picks from, deletion). Seeded from
 * visitors-data.json into the server's data under "visitors", per school code; added visitors,
 * verifications and deletions are kept there.
 */
class VisitorsApi {

    private static final String KEY = "visitors";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    static void register(SchoolServer server) {
        try {
            state(server);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.register("visitors/visitorList", call -> visitorList(server, call));
        server.register("visitors/getOtpVisitors", call -> otpVisitors(server, call));
        server.register("visitors/verifiedUser", call -> verify(server, call));
        server.register("visitors/getUserList", call -> userList(call));
        server.register("visitors.json", call -> addVisitor(server, call));
        server.register("verification_documents", call -> documents(server, call));
        server.register("verification_documents/staff_list", call -> staffList(call));
        server.register("verification_documents/delete_document", call -> deleteDocument(server, call));
    }

    /** The area's state for every school; loaded from the seed at start (and again after a reset). */
    private static JSONObject state(SchoolServer server) throws JSONException {
        JSONObject all = server.data().optJSONObject(KEY);
        if (all == null) {
            all = SchoolServer.readJson("visitors-data.json");
            server.data().put(KEY, all);
        }
        return all;
    }

    /** The school's part of the area's state. */
    private static JSONObject area(SchoolServer server, SchoolServer.Call c) throws JSONException {
        JSONObject all = state(server);
        JSONObject school = all.optJSONObject(c.school.getString("code"));
        if (school == null) {
            school = new JSONObject().put("next_visitor_id", 1).put("visitors", new JSONArray())
                    .put("documents", new JSONArray());
            all.put(c.school.getString("code"), school);
        }
        return school;
    }

    /** The caller, whose role must be the one the app sends. */
    private static JSONObject caller(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = userById(c.school, c.needInt("user_id"));
        if (c.needInt("role_id") != user.getInt("role_id"))
            throw new SchoolServer.Refusal("User not found.");
        return user;
    }

    // ---- visitor register ----

    /**
     * One page of the register, newest visit first. A parent sees the visitors who came for their
     * children, everyone else the whole register. last_sync_date is the visiting_date of the last
     * row of the previous page; date_range is "from--to" (yyyy-MM-dd).
     */
    private static JSONObject visitorList(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = caller(c);
        int limit = c.needInt("limit");
        String search = c.opt("search_key").trim().toLowerCase(Locale.ENGLISH);
        String purpose = c.opt("purpose").trim();
        String cursor = c.opt("last_sync_date");
        String[] range = c.opt("date_range").isEmpty() ? null : c.opt("date_range").split("--");

        List<JSONObject> found = new ArrayList<>();
        JSONArray visitors = area(server, c).getJSONArray("visitors");
        for (int i = 0; i < visitors.length(); i++) {
            JSONObject v = visitors.getJSONObject(i);
            if (user.getInt("role_id") == 5
                    && (v.getInt("to_role_id") != 6 || !contains(user.optJSONArray("children"), v.getInt("to_user_id"))))
                continue;
            if (!search.isEmpty() && !v.getString("name").toLowerCase(Locale.ENGLISH).contains(search)
                    && !v.getString("mobile_no").contains(search))
                continue;
            if (!purpose.isEmpty() && !v.getString("purpose").equalsIgnoreCase(purpose))
                continue;
            String day = v.getString("visiting_date").substring(0, 10);
            if (range != null && (day.compareTo(range[0]) < 0 || day.compareTo(range[range.length - 1]) > 0))
                continue;
            if (!cursor.isEmpty() && v.getString("visiting_date").compareTo(cursor) >= 0)
                continue;
            found.add(v);
        }
        found.sort((a, b) -> b.optString("visiting_date").compareTo(a.optString("visiting_date")));

        JSONArray rows = new JSONArray();
        for (int i = 0; i < found.size() && i < limit; i++) {
            JSONObject v = found.get(i);
            rows.put(new JSONObject().put("visitor_id", v.getInt("visitor_id"))
                    .put("name", v.getString("name")).put("mobile_no", v.getString("mobile_no"))
                    .put("address", v.getString("address")).put("photo", v.getString("photo"))
                    .put("contact_person", v.getString("contact_person")).put("documents", v.getString("documents"))
                    .put("purpose", v.getString("purpose"))
                    .put("date", day(v.getString("visiting_date")))
                    .put("visiting_date", v.getString("visiting_date"))
                    .put("in_time", v.get("in_time")).put("out_time", v.get("out_time"))
                    .put("card_id", v.get("card_id")).put("is_verified", v.getInt("is_verified")));
        }
        return SchoolServer.ok(new JSONObject().put("lists", rows));
    }

    /** The visitors who were given this OTP. */
    private static JSONObject otpVisitors(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        String otp = c.need("otp").trim();
        caller(c);
        JSONArray result = new JSONArray();
        JSONArray visitors = area(server, c).getJSONArray("visitors");
        for (int i = 0; i < visitors.length(); i++) {
            JSONObject v = visitors.getJSONObject(i);
            if (!v.getString("otp").equals(otp))
                continue;
            result.put(new JSONObject().put("visitor_id", v.getInt("visitor_id"))
                    .put("name", v.getString("name")).put("mobile_no", v.getString("mobile_no"))
                    .put("image", v.getString("photo")).put("otp", otp)
                    .put("visiting_date", day(v.getString("visiting_date")))
                    .put("in_time", v.get("in_time")).put("out_time", v.get("out_time"))
                    .put("is_verified", v.getInt("is_verified")));
        }
        if (result.length() == 0)
            throw new SchoolServer.Refusal("No visitor found with this OTP.");
        return SchoolServer.ok(result);
    }

    /** Lets the visitor in: verified, with the time of entry if none was noted yet. */
    private static JSONObject verify(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int visitorId = c.needInt("visitor_id");
        JSONObject user = caller(c);
        JSONObject visitor = null;
        JSONArray visitors = area(server, c).getJSONArray("visitors");
        for (int i = 0; i < visitors.length(); i++)
            if (visitors.getJSONObject(i).getInt("visitor_id") == visitorId)
                visitor = visitors.getJSONObject(i);
        if (visitor == null)
            throw new SchoolServer.Refusal("Visitor not found.");
        if (visitor.getInt("is_verified") == 1)
            throw new SchoolServer.Refusal("This visitor is already verified.");
        visitor.put("is_verified", 1);
        visitor.put("verified_by", user.getInt("id"));
        if (visitor.isNull("in_time"))
            visitor.put("in_time", new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date()));
        return SchoolServer.message(true, "Visitor verified successfully.");
    }

    /**
     * The people a visitor may come for: the students of a class (role 6), or the staff of a class
     * or, for class 0, of the whole school (role 16). Answered in the {"code":…} form the form reads.
     */
    private static JSONObject userList(SchoolServer.Call c) throws JSONException {
        try {
            int role = c.needInt("role_id");
            int sectionId = c.needInt("class_section_id");
            int sessionId = c.needInt("session_id");
            JSONArray result = new JSONArray();
            if (role == 6) {
                JSONObject cs = byId(c.school.getJSONArray("class_sections"), sectionId);
                if (cs == null || cs.getInt("session_id") != sessionId)
                    throw new SchoolServer.Refusal("Class not found.");
                JSONArray students = c.school.getJSONArray("students");
                for (int i = 0; i < students.length(); i++)
                    if (enrolledIn(students.getJSONObject(i), sectionId, sessionId))
                        result.put(new JSONObject().put("id", students.getJSONObject(i).getInt("id"))
                                .put("name", students.getJSONObject(i).getString("name")));
            } else if (role == 16) {
                JSONArray users = c.school.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i);
                    if (isStaff(u) && (sectionId == 0 || contains(u.optJSONArray("class_section_ids"), sectionId)))
                        result.put(new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name")));
                }
            } else {
                throw new SchoolServer.Refusal("Please choose whom the visitor meets.");
            }
            return new JSONObject().put("code", 200).put("result", result);
        } catch (SchoolServer.Refusal refusal) {
            return new JSONObject().put("code", 404).put("message", refusal.getMessage());
        }
    }

    /**
     * A visitor entered at the desk. The visitor is given an OTP (sent by SMS) and is listed as not
     * verified until it is checked.
     */
    private static JSONObject addVisitor(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject creator = userById(c.school, c.needInt("created_by"));
        int sessionId = c.needInt("session_id");
        if (byId(c.school.getJSONArray("sessions"), sessionId) == null)
            throw new SchoolServer.Refusal("Session not found.");
        String name = c.need("name").trim();
        String mobile = c.need("mobile_no").trim();
        if (!mobile.matches("\\d{10}"))
            throw new SchoolServer.Refusal("Please enter a valid 10 digit mobile number.");
        String address = c.need("address").trim();
        String purpose = c.need("purpose").trim();
        String photo = c.need("photo");
        int toRole = c.needInt("to_role_id");
        int toUser = c.needInt("to_user_id");
        int sectionId = c.needInt("class_section_id");
        String contactPerson = c.opt("contact_person").trim();

        if (toRole == 6 && toUser != 0) {
            JSONObject student = byId(c.school.getJSONArray("students"), toUser);
            if (student == null || !enrolledIn(student, sectionId, sessionId))
                throw new SchoolServer.Refusal("Student not found in this class.");
            contactPerson = student.getString("name");
        } else if (toRole == 16 && toUser != 0) {
            JSONObject staff = byId(c.school.getJSONArray("users"), toUser);
            if (staff == null || !isStaff(staff))
                throw new SchoolServer.Refusal("Staff member not found.");
            contactPerson = staff.getString("name");
        } else if (toRole != 6 && toRole != 16 && toRole != -16) {
            throw new SchoolServer.Refusal("Please choose whom the visitor meets.");
        } else if (contactPerson.isEmpty()) {
            throw new SchoolServer.Refusal("Please enter the contact person's name.");
        }

        JSONObject area = area(server, c);
        int id = area.getInt("next_visitor_id");
        area.put("next_visitor_id", id + 1);
        Date now = new Date();
        area.getJSONArray("visitors").put(new JSONObject().put("visitor_id", id).put("session_id", sessionId)
                .put("name", name).put("mobile_no", mobile).put("address", address).put("purpose", purpose)
                .put("contact_person", contactPerson).put("to_role_id", toRole).put("to_user_id", toUser)
                .put("class_section_id", sectionId)
                .put("card_id", c.opt("card_id").trim().isEmpty() ? JSONObject.NULL : c.opt("card_id").trim())
                .put("photo", photo).put("documents", c.opt("documents"))
                .put("visiting_date", new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(now))
                .put("in_time", new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(now))
                .put("out_time", JSONObject.NULL)
                .put("otp", String.format(Locale.ENGLISH, "%04d", new Random().nextInt(10000)))
                .put("is_verified", 0).put("created_by", creator.getInt("id")));
        return SchoolServer.message(true, "Visitor added successfully.");
    }

    // ---- verification documents ----

    /** The documents of one user in the session. */
    private static JSONObject documents(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int userId = userById(c.school, c.needInt("user_id")).getInt("id");
        int sessionId = c.needInt("session_id");
        JSONArray result = new JSONArray();
        JSONArray documents = area(server, c).getJSONArray("documents");
        for (int i = 0; i < documents.length(); i++) {
            JSONObject d = documents.getJSONObject(i);
            if (d.getInt("user_id") == userId && d.getInt("session_id") == sessionId)
                result.put(new JSONObject().put("id", d.getInt("id")).put("document_type", d.getString("document_type"))
                        .put("date", day(d.getString("date"))).put("url", d.getString("url"))
                        .put("media_type", d.getString("media_type")));
        }
        return SchoolServer.ok(result);
    }

    /** The staff whose documents the management looks at; only the management (role 100) gets it. */
    private static JSONObject staffList(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = userById(c.school, c.needInt("user_id"));
        c.needInt("session_id");
        if (user.getInt("role_id") != 100)
            throw new SchoolServer.Refusal("You are not allowed to see the staff list.");
        JSONArray result = new JSONArray();
        JSONArray users = c.school.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (isStaff(users.getJSONObject(i)))
                result.put(new JSONObject().put("id", users.getJSONObject(i).getInt("id"))
                        .put("name", users.getJSONObject(i).getString("name")));
        return SchoolServer.ok(result);
    }

    private static JSONObject deleteDocument(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int id = c.needInt("id");
        JSONArray documents = area(server, c).getJSONArray("documents");
        for (int i = 0; i < documents.length(); i++)
            if (documents.getJSONObject(i).getInt("id") == id) {
                documents.remove(i);
                return SchoolServer.message(true, "Document deleted successfully.");
            }
        throw new SchoolServer.Refusal("Document not found.");
    }

    // ---- helpers ----

    private static boolean isStaff(JSONObject user) throws JSONException {
        return user.getInt("role_id") != 5 && user.getInt("role_id") != 100;
    }

    private static boolean enrolledIn(JSONObject student, int sectionId, int sessionId) throws JSONException {
        JSONArray enrolments = student.getJSONArray("enrolments");
        for (int i = 0; i < enrolments.length(); i++) {
            JSONObject e = enrolments.getJSONObject(i);
            if (e.getInt("session_id") == sessionId && e.getInt("class_section_id") == sectionId)
                return true;
        }
        return false;
    }

    /** "2024-12-13 11:15:00" or "2024-12-13" as shown in the app: "13 Dec 2024". */
    private static String day(String date) {
        try {
            return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date.substring(0, 10)));
        } catch (ParseException e) {
            return date;
        }
    }
}
