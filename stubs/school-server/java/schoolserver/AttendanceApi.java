package schoolserver;

import static schoolserver.SchoolServer.byId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Attendance endpoints of the stand-in: a user's (or a child's) attendance by month, a teacher's
 * class list for a day and the marks the teacher saves, the principal's counts for a day, list
 * of a role's attendance for today and the marks the principal saves, a staff member's own mark,
 * and the address of the virtual-class attendance report.
 * Records live in server.data() under "attendance", per school code, seeded from
 * attendance-data.json; saved marks are added there.
 */
class AttendanceApi {

    private static final String KEY = "attendance";

    static void register(SchoolServer server) {
        load(server);
        // The path carries the id (a student session id for role 5, else a user id); the server
        // matches whole paths, so each seeded id gets its own entry.
        try {
            JSONArray schools = server.data().getJSONArray("schools");
            for (int i = 0; i < schools.length(); i++) {
                JSONObject school = schools.getJSONObject(i);
                JSONArray users = school.getJSONArray("users");
                for (int j = 0; j < users.length(); j++) {
                    int id = users.getJSONObject(j).getInt("id");
                    server.register("attendances/viewV2/" + id, c -> view(server, c, id));
                }
                JSONArray students = school.getJSONArray("students");
                for (int j = 0; j < students.length(); j++) {
                    JSONArray enrolments = students.getJSONObject(j).getJSONArray("enrolments");
                    for (int k = 0; k < enrolments.length(); k++) {
                        int id = enrolments.getJSONObject(k).getInt("id");
                        server.register("attendances/viewV2/" + id, c -> view(server, c, id));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.register("attendances/userListsV2", c -> classList(server, c));
        server.register("Attendances/takeStudentAttendance.json", c -> take(server, c));
        server.register("principal/attendances/attendance_count", c -> count(server, c));
        server.register("v1/attendances/listv2.json", c -> schoolList(server, c));
        server.register("principal/attendances/take_attendance", c -> principalTake(server, c));
        server.register("attendances/markStaffAttendance", c -> markOwn(server, c));
        server.register("WebView/vcAttendance", c -> vcReport(server, c));
    }

    /** Puts the seed into server.data() unless it is there (the server's reset drops it). */
    private static JSONObject load(SchoolServer server) {
        JSONObject data = server.data();
        JSONObject state = data.optJSONObject(KEY);
        if (state != null)
            return state;
        state = SchoolServer.readJson("attendance-data.json");
        try {
            data.put(KEY, state);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return state;
    }

    private static JSONObject state(SchoolServer server, SchoolServer.Call c) throws JSONException {
        JSONObject state = load(server).optJSONObject(c.school.getString("code"));
        if (state == null) {
            state = new JSONObject().put("allow_edit_taken", 0).put("vc_attendance_url", "")
                    .put("student_attendance", new JSONArray()).put("staff_attendance", new JSONArray());
            load(server).put(c.school.getString("code"), state);
        }
        return state;
    }

    // ---- attendances/viewV2/{id} ----

    private static JSONObject view(SchoolServer server, SchoolServer.Call c, int id) throws SchoolServer.Refusal, JSONException {
        int role = c.needInt("role_id");
        int sessionId = c.needInt("session_id");
        int timeSlot = c.opt("time_slot_id").isEmpty() ? 0 : c.needInt("time_slot_id");
        JSONObject state = state(server, c);
        JSONArray records;
        String idKey;
        if (role == 5) {
            if (enrolment(c.school, id) == null)
                throw new SchoolServer.Refusal("Student not found.");
            records = state.getJSONArray("student_attendance");
            idKey = "student_session_id";
        } else {
            if (SchoolServer.userById(c.school, id).getInt("role_id") != role)
                throw new SchoolServer.Refusal("User not found.");
            records = state.getJSONArray("staff_attendance");
            idKey = "user_id";
        }
        // Days grouped by month, in date order; a day still "not marked" is no attendance.
        List<JSONObject> days = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            if (r.getInt(idKey) == id && r.getInt("session_id") == sessionId && !"NM".equals(r.getString("status"))
                    && (timeSlot == 0 || r.optInt("time_slot_id") == timeSlot))
                days.add(r);
        }
        days.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));
        Map<String, List<JSONObject>> months = new LinkedHashMap<>();
        for (JSONObject day : days)
            months.computeIfAbsent(day.getString("date").substring(0, 7), k -> new ArrayList<>()).add(day);
        JSONArray data = new JSONArray();
        for (List<JSONObject> month : months.values()) {
            LocalDate first = LocalDate.parse(month.get(0).getString("date"));
            JSONArray at = new JSONArray();
            int counted = 0, present = 0, absent = 0, leave = 0, halfLeave = 0;
            for (JSONObject day : month) {
                String status = day.getString("status");
                at.put(new JSONObject().put("date", day.getString("date")).put("reason", day.optString("reason"))
                        .put("status", status));
                if (status.equals("H"))
                    continue;
                counted++;
                if (status.equals("P"))
                    present++;
                else if (status.equals("A"))
                    absent++;
                else if (status.equals("HL"))
                    halfLeave++;
                else
                    leave++;
            }
            data.put(new JSONObject()
                    .put("month", first.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH))
                    .put("year", first.getYear())
                    .put("p_per", percent(present, counted)).put("a_per", percent(absent, counted))
                    .put("l_per", percent(leave, counted)).put("hl_per", percent(halfLeave, counted))
                    .put("AT", at));
        }
        return SchoolServer.ok(new JSONObject().put("ATData", data));
    }

    private static double percent(int part, int whole) {
        return whole == 0 ? 0 : Math.round(part * 10000.0 / whole) / 100.0;
    }

    // ---- attendances/userListsV2 ----

    private static JSONObject classList(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        int classSectionId = c.needInt("class_section_id");
        int sessionId = c.needInt("session_id");
        String date = date(c.need("attendance_date"));
        int timeSlot = c.opt("time_slot_id").isEmpty() ? 0 : c.needInt("time_slot_id");
        teacherOf(c.school, user, classSectionId, sessionId);
        JSONObject state = state(server, c);
        JSONArray list = new JSONArray();
        boolean taken = false;
        for (JSONObject[] entry : pupils(c.school, classSectionId, sessionId)) {
            JSONObject student = entry[0], enrolment = entry[1];
            JSONObject mark = mark(state, enrolment.getInt("id"), date, timeSlot);
            taken |= mark != null;
            JSONObject row = new JSONObject().put("student_id", student.getInt("id"))
                    .put("student_sessin_map_id", enrolment.getInt("id"))
                    .put("session_id", sessionId)
                    .put("avatar", student.optString("image"))
                    .put("name", student.getString("name"))
                    .put("f_name", student.optString("father_name"))
                    .put("roll_no", enrolment.optString("roll_no"))
                    .put("attendance_status", mark == null ? "" : mark.getString("status"));
            if (mark != null && mark.has("is_full_day"))
                row.put("is_full_day", mark.getInt("is_full_day"));
            list.put(row);
        }
        return SchoolServer.ok(new JSONObject().put("is_previous", taken ? 1 : 0)
                .put("is_previous_edit", state.optInt("allow_edit_taken")).put("studentList", list));
    }

    // ---- Attendances/takeStudentAttendance.json ----

    private static JSONObject take(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("created_by"));
        int classSectionId = c.needInt("class_section_id");
        int sessionId = c.needInt("session_id");
        String date = date(c.need("attendance_date"));
        String time = c.need("attendance_time");
        int timeSlot = c.opt("time_slot_id").isEmpty() ? 0 : c.needInt("time_slot_id");
        if (LocalDate.parse(date).isAfter(LocalDate.now()))
            throw new SchoolServer.Refusal("Attendance cannot be taken for a future date.");
        teacherOf(c.school, user, classSectionId, sessionId);
        JSONObject state = state(server, c);
        List<Integer> enrolled = new ArrayList<>();
        for (JSONObject[] entry : pupils(c.school, classSectionId, sessionId))
            enrolled.add(entry[1].getInt("id"));
        JSONArray marks = new JSONArray();
        for (int n = 0; c.params.containsKey("studentInfo[" + n + "][student_session_id]"); n++) {
            int id = c.needInt("studentInfo[" + n + "][student_session_id]");
            String status = c.need("studentInfo[" + n + "][attendance_status]");
            if (!enrolled.contains(id))
                throw new SchoolServer.Refusal("Student not found in this class.");
            if (!status.equals("P") && !status.equals("A") && !status.equals("L") && !status.equals("NM"))
                throw new SchoolServer.Refusal("Invalid attendance status.");
            if (mark(state, id, date, timeSlot) != null && state.optInt("allow_edit_taken") != 1)
                throw new SchoolServer.Refusal("Attendance for this date is already taken.");
            JSONObject mark = new JSONObject().put("student_session_id", id).put("class_section_id", classSectionId)
                    .put("session_id", sessionId).put("date", date).put("status", status).put("reason", "")
                    .put("time", time).put("marked_by", user.getInt("id"));
            if (timeSlot > 0)
                mark.put("time_slot_id", timeSlot);
            if (status.equals("L"))
                mark.put("is_full_day", c.needInt("studentInfo[" + n + "][is_full_day]"));
            marks.put(mark);
        }
        if (marks.length() == 0)
            throw new SchoolServer.Refusal("No student to mark.");
        JSONArray records = state.getJSONArray("student_attendance");
        for (int i = 0; i < marks.length(); i++) {
            JSONObject old = mark(state, marks.getJSONObject(i).getInt("student_session_id"), date, timeSlot);
            if (old != null)
                for (int j = 0; j < records.length(); j++)
                    if (records.get(j) == old) {
                        records.remove(j);
                        break;
                    }
            records.put(marks.getJSONObject(i));
        }
        return SchoolServer.message(true, "Attendance saved successfully.");
    }

    // ---- principal/attendances/attendance_count ----

    /** type=2: counts per class section of the session; else one row per staff member. */
    private static JSONObject count(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int sessionId = c.needInt("session_id");
        String date = c.opt("date").isEmpty() ? LocalDate.now().toString() : date(c.opt("date"));
        JSONObject state = state(server, c);
        JSONArray lists = new JSONArray();
        int present = 0, absent = 0, leave = 0;
        if ("2".equals(c.opt("type"))) {
            JSONArray sections = c.school.getJSONArray("class_sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject cs = sections.getJSONObject(i);
                if (cs.getInt("session_id") != sessionId)
                    continue;
                int p = 0, a = 0, l = 0, hl = 0;
                JSONArray records = state.getJSONArray("student_attendance");
                for (int j = 0; j < records.length(); j++) {
                    JSONObject r = records.getJSONObject(j);
                    if (r.getInt("class_section_id") != cs.getInt("id") || !r.getString("date").equals(date))
                        continue;
                    String status = r.getString("status");
                    if (status.equals("P")) p++;
                    else if (status.equals("A")) a++;
                    else if (status.equals("HL")) hl++;
                    else if (status.equals("L") || status.equals("PL")) l++;
                }
                present += p;
                absent += a;
                leave += l + hl;
                lists.put(new JSONObject()
                        .put("class_name", byId(c.school.getJSONArray("classes"), cs.getInt("class_id")).getString("name"))
                        .put("section_name", byId(c.school.getJSONArray("sections"), cs.getInt("section_id")).getString("name"))
                        .put("p_count", p).put("a_count", a).put("l_count", l).put("hl_count", hl));
            }
        } else {
            JSONArray users = c.school.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                int role = u.getInt("role_id");
                if (role == 5 || role == 100)
                    continue;
                JSONObject mark = null;
                JSONArray records = state.getJSONArray("staff_attendance");
                for (int j = 0; j < records.length(); j++) {
                    JSONObject r = records.getJSONObject(j);
                    if (r.getInt("user_id") == u.getInt("id") && r.getInt("session_id") == sessionId && r.getString("date").equals(date))
                        mark = r;
                }
                String status = mark == null ? "NM" : mark.getString("status");
                if (status.equals("P")) present++;
                else if (status.equals("A")) absent++;
                else if (!status.equals("NM") && !status.equals("H")) leave++;
                String name = u.getString("name");
                int space = name.indexOf(' ');
                lists.put(new JSONObject().put("first_name", space < 0 ? name : name.substring(0, space))
                        .put("last_name", space < 0 ? "" : name.substring(space + 1))
                        .put("avatar", u.optString("avatar")).put("mobile_no", u.optString("mobile_no"))
                        .put("time", mark == null ? "" : mark.optString("time"))
                        .put("attendance_status", status));
            }
        }
        return SchoolServer.ok(new JSONObject().put("present", present).put("absent", absent).put("leave", leave)
                .put("lists", lists));
    }

    // ---- v1/attendances/listv2.json ----

    /**
     * Today's attendance of everyone of a role: role_id 6 lists the students enrolled in the
     * session (id = their student session id), 4 the staff (every user but parents and the CEO).
     */
    private static JSONObject schoolList(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int role = c.needInt("role_id");
        int sessionId = c.needInt("session_id");
        String today = LocalDate.now().toString();
        JSONObject state = state(server, c);
        JSONArray list = new JSONArray();
        if (role == 6) {
            JSONArray students = c.school.getJSONArray("students");
            for (int i = 0; i < students.length(); i++) {
                JSONObject student = students.getJSONObject(i);
                JSONArray enrolments = student.getJSONArray("enrolments");
                for (int j = 0; j < enrolments.length(); j++) {
                    JSONObject e = enrolments.getJSONObject(j);
                    if (e.getInt("session_id") != sessionId)
                        continue;
                    JSONObject mark = mark(state, e.getInt("id"), today, 0);
                    list.put(new JSONObject().put("id", e.getInt("id")).put("name", student.getString("name"))
                            .put("role_id", 6).put("roll_no", e.optString("roll_no")).put("reg_no", student.optString("reg_no"))
                            .put("father_name", student.optString("father_name")).put("avatar", student.optString("image"))
                            .put("attendance_status", mark == null ? "" : mark.getString("status"))
                            .put("leave_type", mark == null ? -1 : mark.optInt("leave_type", -1)));
                }
            }
        } else if (role == 4) {
            JSONArray users = c.school.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.getInt("role_id") == 5 || u.getInt("role_id") == 100)
                    continue;
                JSONObject mark = null;
                JSONArray records = state.getJSONArray("staff_attendance");
                for (int j = 0; j < records.length(); j++) {
                    JSONObject r = records.getJSONObject(j);
                    if (r.getInt("user_id") == u.getInt("id") && r.getInt("session_id") == sessionId && r.getString("date").equals(today))
                        mark = r;
                }
                list.put(new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name"))
                        .put("role_id", u.getInt("role_id")).put("role_name", u.optString("designation"))
                        .put("mobile_no", u.optString("mobile_no")).put("avatar", u.optString("avatar"))
                        .put("attendance_status", mark == null ? "" : mark.getString("status"))
                        .put("leave_type", mark == null ? -1 : mark.optInt("leave_type", -1)));
            }
        } else {
            throw new SchoolServer.Refusal("Invalid role.");
        }
        return SchoolServer.ok(list);
    }

    // ---- principal/attendances/take_attendance ----

    /**
     * The principal's marks of one role for a day: role_id 6 students (user_id = their student
     * session id), 4 the staff. A mark already saved is kept unless the school allows editing.
     */
    private static JSONObject principalTake(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("created_by"));
        int role = c.needInt("role_id");
        int sessionId = c.needInt("session_id");
        String date = date(c.need("attendance_date"));
        if (role != 6 && role != 4)
            throw new SchoolServer.Refusal("Invalid role.");
        if (user.getInt("role_id") != 100)
            throw new SchoolServer.Refusal("You are not allowed to take this attendance.");
        if (LocalDate.parse(date).isAfter(LocalDate.now()))
            throw new SchoolServer.Refusal("Attendance cannot be taken for a future date.");
        JSONObject state = state(server, c);
        List<JSONObject[]> marks = new ArrayList<>();     // {new mark, the one it replaces}
        for (int n = 0; c.params.containsKey("userInfo[" + n + "][user_id]"); n++) {
            int id = c.needInt("userInfo[" + n + "][user_id]");
            String status = c.need("userInfo[" + n + "][attendance_status]");
            if (!status.equals("P") && !status.equals("A") && !status.equals("L") && !status.equals("NM"))
                throw new SchoolServer.Refusal("Invalid attendance status.");
            JSONObject mark = new JSONObject().put("session_id", sessionId).put("date", date).put("status", status)
                    .put("reason", "").put("time", String.format("%tR", LocalTime.now()))
                    .put("marked_by", user.getInt("id"));
            if (status.equals("L"))
                mark.put("leave_type", c.needInt("userInfo[" + n + "][leave_type]"));
            JSONObject old;
            if (role == 6) {
                JSONObject e = enrolment(c.school, id);
                if (e == null || e.getInt("session_id") != sessionId)
                    throw new SchoolServer.Refusal("Student not found.");
                mark.put("student_session_id", id).put("class_section_id", e.getInt("class_section_id"));
                old = mark(state, id, date, 0);
            } else {
                int staffRole = SchoolServer.userById(c.school, id).getInt("role_id");
                if (staffRole == 5 || staffRole == 100)
                    throw new SchoolServer.Refusal("User not found.");
                mark.put("user_id", id);
                old = staffMark(state, id, sessionId, date, 0);
            }
            if (old != null && state.optInt("allow_edit_taken") != 1)
                throw new SchoolServer.Refusal("Attendance for this date is already taken.");
            marks.add(new JSONObject[]{mark, old});
        }
        if (marks.isEmpty())
            throw new SchoolServer.Refusal("No one to mark.");
        JSONArray records = state.getJSONArray(role == 6 ? "student_attendance" : "staff_attendance");
        for (JSONObject[] mark : marks) {
            for (int j = 0; mark[1] != null && j < records.length(); j++)
                if (records.get(j) == mark[1]) {
                    records.remove(j);
                    break;
                }
            records.put(mark[0]);
        }
        return SchoolServer.message(true, "Attendance saved successfully.");
    }

    // ---- attendances/markStaffAttendance ----

    /** A staff member marks themselves present for the day (and time slot), with the photo taken at school. */
    private static JSONObject markOwn(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        int role = c.needInt("role_id");
        int sessionId = c.needInt("session_id");
        String date = date(c.need("attendance_date"));
        int timeSlot = c.opt("time_slot_id").isEmpty() ? 0 : c.needInt("time_slot_id");
        String photo = c.need("image_url");
        if (user.getInt("role_id") != role || role == 5 || role == 100)
            throw new SchoolServer.Refusal("User not found.");
        if (!date.equals(LocalDate.now().toString()))
            throw new SchoolServer.Refusal("Attendance can be marked for today only.");
        JSONObject state = state(server, c);
        if (staffMark(state, user.getInt("id"), sessionId, date, timeSlot) != null)
            throw new SchoolServer.Refusal("Your attendance for today is already marked.");
        JSONObject mark = new JSONObject().put("user_id", user.getInt("id")).put("session_id", sessionId).put("date", date)
                .put("status", "P").put("reason", "").put("time", c.need("attendance_time")).put("image_url", photo)
                .put("lat", c.opt("lat")).put("lng", c.opt("lng")).put("station", c.opt("station"));
        if (timeSlot > 0)
            mark.put("time_slot_id", timeSlot);
        state.getJSONArray("staff_attendance").put(mark);
        return SchoolServer.message(true, "Attendance marked successfully.");
    }

    // ---- WebView/vcAttendance ----

    private static JSONObject vcReport(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int role = c.needInt("role_id");
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        int sessionId = c.needInt("session_id");
        if (user.getInt("role_id") != role)
            throw new SchoolServer.Refusal("User not found.");
        String query;
        if (role == 5) {
            int studentSessionId = c.needInt("student_session_id");
            JSONObject enrolment = enrolment(c.school, studentSessionId);
            if (enrolment == null || enrolment.getInt("class_section_id") != c.needInt("class_section_id")
                    || !childOf(user, c.school, studentSessionId))
                throw new SchoolServer.Refusal("Student not found.");
            query = "?student_session_id=" + studentSessionId + "&session_id=" + sessionId;
        } else {
            query = "?user_id=" + user.getInt("id") + "&session_id=" + sessionId;
        }
        String url = state(server, c).optString("vc_attendance_url");
        if (url.isEmpty())
            throw new SchoolServer.Refusal("The report is not available.");
        return SchoolServer.ok(new JSONObject().put("url", url + query));
    }

    // ---- lookups ----

    private static String date(String text) throws SchoolServer.Refusal {
        try {
            return LocalDate.parse(text.trim()).toString();
        } catch (DateTimeParseException e) {
            throw new SchoolServer.Refusal("Invalid date.");
        }
    }

    /** Refuses unless the class section is in the session and the user teaches it. */
    private static void teacherOf(JSONObject school, JSONObject user, int classSectionId, int sessionId)
            throws SchoolServer.Refusal, JSONException {
        JSONObject cs = byId(school.getJSONArray("class_sections"), classSectionId);
        if (cs == null || cs.getInt("session_id") != sessionId)
            throw new SchoolServer.Refusal("Class not found.");
        JSONArray ids = user.optJSONArray("class_section_ids");
        for (int i = 0; ids != null && i < ids.length(); i++)
            if (ids.getInt(i) == classSectionId)
                return;
        throw new SchoolServer.Refusal("You are not assigned to this class.");
    }

    /** {student, enrolment} of everyone enrolled in the class section in the session, by roll number. */
    private static List<JSONObject[]> pupils(JSONObject school, int classSectionId, int sessionId) throws JSONException {
        List<JSONObject[]> list = new ArrayList<>();
        JSONArray students = school.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            JSONArray enrolments = students.getJSONObject(i).getJSONArray("enrolments");
            for (int j = 0; j < enrolments.length(); j++) {
                JSONObject e = enrolments.getJSONObject(j);
                if (e.getInt("class_section_id") == classSectionId && e.getInt("session_id") == sessionId)
                    list.add(new JSONObject[]{students.getJSONObject(i), e});
            }
        }
        list.sort((a, b) -> a[1].optString("roll_no").compareTo(b[1].optString("roll_no")));
        return list;
    }

    private static JSONObject mark(JSONObject state, int studentSessionId, String date, int timeSlot) throws JSONException {
        JSONArray records = state.getJSONArray("student_attendance");
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            if (r.getInt("student_session_id") == studentSessionId && r.getString("date").equals(date)
                    && r.optInt("time_slot_id") == timeSlot)
                return r;
        }
        return null;
    }

    private static JSONObject staffMark(JSONObject state, int userId, int sessionId, String date, int timeSlot) throws JSONException {
        JSONArray records = state.getJSONArray("staff_attendance");
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            if (r.getInt("user_id") == userId && r.getInt("session_id") == sessionId && r.getString("date").equals(date)
                    && r.optInt("time_slot_id") == timeSlot)
                return r;
        }
        return null;
    }

    private static JSONObject enrolment(JSONObject school, int id) throws JSONException {
        JSONObject[] found = SchoolServer.enrolment(school, id);
        return found == null ? null : found[1];
    }

    private static boolean childOf(JSONObject user, JSONObject school, int studentSessionId) throws JSONException {
        JSONArray children = user.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject student = byId(school.getJSONArray("students"), children.getInt(i));
            if (student != null && byId(student.getJSONArray("enrolments"), studentSessionId) != null)
                return true;
        }
        return false;
    }
}
