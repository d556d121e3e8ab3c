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
 * The exams area of the stand-in: class-section lists for the section pickers, exam schedules,
 * online question papers (staff list, attempted users, a student's list), timetables, and the
 * marks a teacher enters per paper and exam category with each student's marksheet remarks and
 * skill grades. Its seed (exams-data.json, keyed by school code) lives in the server's data under
 * "exams"; saved marks, remarks and grades are stored there.
 */
class ExamsApi {

    static void register(SchoolServer server) {
        server.register("ClassSections.json", c -> classSections(c));
        server.register("ExamSchedule/examScheduleListV2", c -> examSchedule(exams(server, c), c));
        server.register("QuestionBank/adminQuestionPaperList", c -> adminPapers(exams(server, c), c));
        server.register("QuestionBank/qnsPaperAttemptedUsers", c -> attemptedUsers(exams(server, c), c));
        server.register("QuestionBank/questionPaperList", c -> studentPapers(exams(server, c), c));
        server.register("time_table/time_table_list", c -> timetable(exams(server, c), c));
        server.register("examMarks/getStudentMarks", c -> studentMarks(exams(server, c), c));
        server.register("examMarks/addStudentMarks", c -> saveMarks(exams(server, c), c));
        server.register("examMarks/getStudentSkills", c -> studentSkills(exams(server, c), c));
        server.register("examMarks/addStudentSkills", c -> saveSkills(exams(server, c), c));
    }

    /** The marksheet details kept per student and exam category, under the names the app sends. */
    private static final String[] MARKSHEET = {"marksheet_remarks", "promoted_remarks", "total_attendance", "total_working_days"};

    /** The school's exam data; loaded into the server's data on first use (and again after a reset). */
    private static JSONObject exams(SchoolServer server, SchoolServer.Call c) throws JSONException {
        JSONObject all = server.data().optJSONObject("exams");
        if (all == null) {
            all = SchoolServer.readJson("exams-data.json");
            server.data().put("exams", all);
        }
        JSONObject school = all.optJSONObject(c.school.getString("code"));
        if (school == null) {
            school = new JSONObject().put("exam_site", "").put("exam_schedules", new JSONArray())
                    .put("question_papers", new JSONArray()).put("time_table", new JSONArray())
                    .put("exam_categories", new JSONArray()).put("skills", new JSONArray()).put("marks", new JSONArray())
                    .put("marksheets", new JSONArray()).put("skill_grades", new JSONArray());
            all.put(c.school.getString("code"), school);
        }
        return school;
    }

    // ---- endpoints ----

    /** The user's class sections in the session, or all of them for users without their own (CEO). */
    private static JSONObject classSections(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        c.needInt("role_id");
        int sessionId = c.needInt("session_id");
        JSONArray own = user.optJSONArray("class_section_ids");
        JSONArray list = new JSONArray();
        JSONArray all = c.school.getJSONArray("class_sections");
        for (int i = 0; i < all.length(); i++) {
            JSONObject cs = all.getJSONObject(i);
            if (cs.getInt("session_id") == sessionId && (own == null || contains(own, cs.getInt("id"))))
                list.put(new JSONObject().put("id", cs.getInt("id")).put("name", sectionName(c.school, cs)));
        }
        return new JSONObject().put("code", 200).put("result", list);
    }

    /** One entry per exam category of the section, each with its papers' dates and times. */
    private static JSONObject examSchedule(JSONObject exams, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        c.needInt("role_id");
        int sessionId = c.needInt("session_id");
        int sectionId = c.needInt("class_section_id");
        classSection(c.school, sectionId, sessionId);
        JSONArray result = new JSONArray();
        JSONArray schedules = exams.getJSONArray("exam_schedules");
        for (int i = 0; i < schedules.length(); i++) {
            JSONObject schedule = schedules.getJSONObject(i);
            if (schedule.getInt("session_id") != sessionId || schedule.getInt("class_section_id") != sectionId)
                continue;
            JSONArray entries = new JSONArray();
            JSONArray stored = schedule.getJSONArray("entries");
            for (int j = 0; j < stored.length(); j++) {
                JSONObject entry = stored.getJSONObject(j);
                entries.put(new JSONObject().put("time", entry.getString("time"))
                        .put("schedule_date", entry.getString("schedule_date"))
                        .put("subject", paperName(c.school, entry.getInt("paper_id"))));
            }
            result.put(new JSONObject().put("categoryName", schedule.getString("category")).put("ExamSchedule", entries));
        }
        return SchoolServer.ok(result);
    }

    /** The session's question papers, of one section when class_section_id is given; a role-4 user sees only own sections'. */
    private static JSONObject adminPapers(JSONObject exams, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        c.needInt("role_id");
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        int sessionId = c.needInt("session_id");
        String section = c.opt("class_section_id").trim();
        JSONArray own = user.getInt("role_id") == 4 ? user.optJSONArray("class_section_ids") : null;
        JSONArray result = new JSONArray();
        JSONArray papers = exams.getJSONArray("question_papers");
        for (int i = 0; i < papers.length(); i++) {
            JSONObject paper = papers.getJSONObject(i);
            int sectionId = paper.getInt("class_section_id");
            if (paper.getInt("session_id") != sessionId
                    || (!section.isEmpty() && !section.equals(sectionId + ""))
                    || (own != null && !contains(own, sectionId)))
                continue;
            result.put(new JSONObject().put("id", paper.getInt("id"))
                    .put("url", exams.getString("exam_site") + "/" + paper.getInt("id"))
                    .put("name", paper.getString("name"))
                    .put("examDate", paper.getString("exam_date"))
                    .put("startTime", paper.getString("start_time"))
                    .put("endTime", paper.getString("end_time"))
                    .put("duration", paper.getString("duration"))
                    .put("maxMarks", paper.getString("max_marks"))
                    .put("paper", paperName(c.school, paper.getInt("paper_id"))
                            + " (" + sectionName(c.school, classSection(c.school, sectionId, sessionId)) + ")"));
        }
        return SchoolServer.ok(result);
    }

    /** The students who attempted a paper, with their marks. */
    private static JSONObject attemptedUsers(JSONObject exams, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        c.needInt("role_id");
        SchoolServer.userById(c.school, c.needInt("user_id"));
        c.needInt("session_id");
        JSONObject paper = byId(exams.getJSONArray("question_papers"), c.needInt("qns_paper_id"));
        if (paper == null)
            throw new SchoolServer.Refusal("Question paper not found.");
        JSONArray result = new JSONArray();
        JSONArray attempts = paper.getJSONArray("attempts");
        for (int i = 0; i < attempts.length(); i++) {
            JSONObject attempt = attempts.getJSONObject(i);
            JSONObject[] enrolment = enrolment(c.school, attempt.getInt("student_session_id"));
            result.put(new JSONObject().put("name", enrolment[0].getString("name"))
                    .put("className", sectionName(c.school, byId(c.school.getJSONArray("class_sections"),
                            enrolment[1].getInt("class_section_id"))))
                    .put("attemptDate", attempt.getString("attempt_date"))
                    .put("marks", attempt.getString("marks") + "/" + paper.getString("max_marks")));
        }
        return SchoolServer.ok(result);
    }

    /**
     * A child's question papers with what the student can do: start a live paper, see the result
     * of an attempted one; upcoming and missed papers have no link.
     */
    private static JSONObject studentPapers(JSONObject exams, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        c.needInt("role_id");
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        int studentId = c.needInt("student_id");
        int sectionId = c.needInt("class_section_id");
        int studentSessionId = c.needInt("student_session_id");
        int sessionId = c.needInt("session_id");
        JSONObject[] enrolment = enrolment(c.school, studentSessionId);
        if (enrolment == null || enrolment[0].getInt("id") != studentId || !contains(user.optJSONArray("children"), studentId)
                || enrolment[1].getInt("class_section_id") != sectionId || enrolment[1].getInt("session_id") != sessionId)
            throw new SchoolServer.Refusal("Student not found.");
        JSONArray result = new JSONArray();
        JSONArray papers = exams.getJSONArray("question_papers");
        for (int i = 0; i < papers.length(); i++) {
            JSONObject paper = papers.getJSONObject(i);
            if (paper.getInt("session_id") != sessionId || paper.getInt("class_section_id") != sectionId)
                continue;
            String page = exams.getString("exam_site") + "/" + paper.getInt("id");
            JSONObject attempt = null;
            JSONArray attempts = paper.getJSONArray("attempts");
            for (int j = 0; j < attempts.length(); j++)
                if (attempts.getJSONObject(j).getInt("student_session_id") == studentSessionId)
                    attempt = attempts.getJSONObject(j);
            String action, link = "";
            int type = 0;
            if (attempt != null) {
                action = "View Result";
                type = 1;
                link = page + "/result?student_session_id=" + studentSessionId;
            } else if (paper.getString("status").equals("live")) {
                action = "Start Exam";
                link = page + "?student_session_id=" + studentSessionId;
            } else {
                action = paper.getString("status").equals("scheduled") ? "Upcoming" : "Missed";
            }
            result.put(new JSONObject().put("id", paper.getInt("id"))
                    .put("name", paper.getString("name"))
                    .put("title", paper.getString("name"))
                    .put("scheduleDate", paper.getString("exam_date"))
                    .put("startTime", paper.getString("start_time"))
                    .put("endTime", paper.getString("end_time"))
                    .put("duration", paper.getString("duration"))
                    .put("maxMarks", paper.getString("max_marks"))
                    .put("paper", paperName(c.school, paper.getInt("paper_id")))
                    .put("actionText", action)
                    .put("examType", type)
                    .put("paperLink", link)
                    .put("url", link));
        }
        return SchoolServer.ok(result);
    }

    /**
     * The week's periods by day: a teacher's own (user_id), else a class section's. Days without
     * periods are left out.
     */
    private static JSONObject timetable(JSONObject exams, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int sessionId = c.needInt("session_id");
        boolean teacher = !c.opt("user_id").isEmpty();
        int id = teacher ? SchoolServer.userById(c.school, c.needInt("user_id")).getInt("id") : c.needInt("class_section_id");
        if (!teacher)
            classSection(c.school, id, sessionId);
        JSONObject days = new JSONObject();
        JSONArray periods = exams.getJSONArray("time_table");
        for (int i = 0; i < periods.length(); i++) {
            JSONObject period = periods.getJSONObject(i);
            if (period.getInt("session_id") != sessionId || period.getInt(teacher ? "teacher_id" : "class_section_id") != id)
                continue;
            JSONObject cs = byId(c.school.getJSONArray("class_sections"), period.getInt("class_section_id"));
            JSONObject row = new JSONObject()
                    .put("teacher_name", SchoolServer.userById(c.school, period.getInt("teacher_id")).getString("name"))
                    .put("subject_name", paperName(c.school, period.getInt("paper_id")))
                    .put("Class_name", sectionName(c.school, cs))
                    .put("time_slot", period.getString("time_slot"))
                    .put("day", period.getString("day"))
                    .put("id", period.getInt("id"))
                    .put("subject_id", period.getInt("paper_id"));
            if (!days.has(period.getString("day")))
                days.put(period.getString("day"), new JSONArray());
            days.getJSONArray(period.getString("day")).put(row);
        }
        return SchoolServer.ok(new JSONObject().put("time_table", days));
    }

    /**
     * The students of the class section with their marks for the paper and exam category, the
     * maximum mark, and, where the category has a marksheet, its details and the skills button.
     */
    private static JSONObject studentMarks(JSONObject exams, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject cs = markedClass(c);
        JSONObject category = category(exams, c, cs);
        JSONArray students = new JSONArray();
        for (JSONObject[] pupil : pupils(c.school, cs)) {
            JSONObject key = new JSONObject().put("student_session_id", pupil[1].getInt("id"))
                    .put("exam_category_id", category.getInt("id"));
            JSONObject sheet = at(exams.getJSONArray("marksheets"), key, "student_session_id", "exam_category_id");
            JSONObject mark = at(exams.getJSONArray("marks"), key.put("paper_id", c.needInt("paper_id")),
                    "student_session_id", "exam_category_id", "paper_id");
            JSONObject row = new JSONObject().put("name", pupil[0].getString("name"))
                    .put("roll_no", pupil[1].optString("roll_no")).put("reg_no", pupil[0].optString("reg_no"))
                    .put("photo", pupil[0].optString("image")).put("student_session_id", pupil[1].getInt("id"))
                    .put("max_mark", category.getInt("max_mark"))
                    .put("grade", mark == null ? "" : mark.getString("grade"))
                    .put("remark", mark == null ? "" : mark.getString("remark"))
                    .put("add_remark_flag", category.getInt("marksheet")).put("exam_skill_flag", category.getInt("marksheet"));
            if (mark != null && mark.has("mark"))
                row.put("mark", mark.getDouble("mark"));
            for (String field : MARKSHEET)
                row.put(field, sheet == null ? "" : sheet.getString(field));
            students.put(row);
        }
        return SchoolServer.ok(new JSONObject().put("is_grade", category.getInt("is_grade"))
                .put("is_remark", category.getInt("is_remark")).put("students", students));
    }

    /**
     * Stores the marks sent (an empty mark clears the saved one), with each student's grade,
     * remark and marksheet details. Every row is checked before any is stored.
     */
    private static JSONObject saveMarks(JSONObject exams, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject cs = markedClass(c);
        JSONObject category = category(exams, c, cs);
        List<JSONObject> marks = new ArrayList<>(), sheets = new ArrayList<>();
        for (int n = 0; c.params.containsKey("marks[" + n + "][student_session_id]"); n++) {
            String field = "marks[" + n + "][";
            int id = pupil(c.school, cs, c.needInt(field + "student_session_id]"));
            JSONObject mark = new JSONObject().put("student_session_id", id).put("exam_category_id", category.getInt("id"))
                    .put("paper_id", c.needInt("paper_id")).put("class_section_id", cs.getInt("id"))
                    .put("grade", c.opt(field + "grade]").trim()).put("remark", c.opt(field + "remark]").trim());
            String text = c.opt(field + "mark]").trim();
            if (!text.isEmpty()) {
                double value;
                try {
                    value = Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    throw new SchoolServer.Refusal("Invalid mark.");
                }
                if (value < 0 || value > category.getInt("max_mark"))
                    throw new SchoolServer.Refusal("Marks must be from 0 to " + category.getInt("max_mark") + ".");
                mark.put("mark", value);
            }
            JSONObject sheet = new JSONObject().put("student_session_id", id).put("exam_category_id", category.getInt("id"));
            for (String name : MARKSHEET)
                sheet.put(name, c.opt(field + name + "]").trim());
            marks.add(mark);
            sheets.add(sheet);
        }
        if (marks.isEmpty())
            throw new SchoolServer.Refusal("No marks to save.");
        for (int i = 0; i < marks.size(); i++) {
            replace(exams.getJSONArray("marks"), marks.get(i), "student_session_id", "exam_category_id", "paper_id");
            replace(exams.getJSONArray("marksheets"), sheets.get(i), "student_session_id", "exam_category_id");
        }
        return SchoolServer.message(true, "Marks saved successfully.");
    }

    /** The school's skills with the grades the student has. */
    private static JSONObject studentSkills(JSONObject exams, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int id = pupil(c.school, markedClass(c), c.needInt("student_session_id"));
        JSONArray result = new JSONArray();
        JSONArray skills = exams.getJSONArray("skills");
        for (int i = 0; i < skills.length(); i++) {
            JSONObject skill = skills.getJSONObject(i);
            JSONObject grade = at(exams.getJSONArray("skill_grades"),
                    new JSONObject().put("student_session_id", id).put("skill_id", skill.getInt("id")), "student_session_id", "skill_id");
            result.put(new JSONObject().put("id", skill.getInt("id")).put("name", skill.getString("name"))
                    .put("obtained_grade", grade == null ? "" : grade.getString("grade"))
                    .put("skillsCategory", skill.getString("category")).put("type", skill.getString("type")));
        }
        return SchoolServer.ok(result);
    }

    /** Stores the student's skill grades sent. */
    private static JSONObject saveSkills(JSONObject exams, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        int id = pupil(c.school, markedClass(c), c.needInt("student_session_id"));
        List<JSONObject> grades = new ArrayList<>();
        for (int n = 0; c.params.containsKey("skills_info[" + n + "][id]"); n++) {
            int skill = c.needInt("skills_info[" + n + "][id]");
            if (byId(exams.getJSONArray("skills"), skill) == null)
                throw new SchoolServer.Refusal("Skill not found.");
            grades.add(new JSONObject().put("student_session_id", id).put("skill_id", skill)
                    .put("grade", c.opt("skills_info[" + n + "][obtained_grade]").trim()));
        }
        if (grades.isEmpty())
            throw new SchoolServer.Refusal("No skills to save.");
        for (JSONObject grade : grades)
            replace(exams.getJSONArray("skill_grades"), grade, "student_session_id", "skill_id");
        return SchoolServer.message(true, "Skills saved successfully.");
    }

    // ---- lookups ----

    /** The class section of a marks request, refused unless the user teaches it (the CEO may enter any). */
    private static JSONObject markedClass(SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        if (user.getInt("role_id") != c.needInt("role_id"))
            throw new SchoolServer.Refusal("User not found.");
        JSONObject cs = classSection(c.school, c.needInt("class_section_id"), c.needInt("session_id"));
        if (user.getInt("role_id") != 100 && !contains(user.optJSONArray("class_section_ids"), cs.getInt("id")))
            throw new SchoolServer.Refusal("You are not assigned to this class.");
        return cs;
    }

    /** The exam category of a marks request, of the class section's session, with a paper the section has. */
    private static JSONObject category(JSONObject exams, SchoolServer.Call c, JSONObject cs) throws SchoolServer.Refusal, JSONException {
        JSONObject category = byId(exams.getJSONArray("exam_categories"), c.needInt("exam_category_id"));
        if (category == null || category.getInt("session_id") != cs.getInt("session_id"))
            throw new SchoolServer.Refusal("Exam not found.");
        if (!contains(cs.getJSONArray("paper_ids"), c.needInt("paper_id")))
            throw new SchoolServer.Refusal("Paper not found.");
        return category;
    }

    /** {student, enrolment} of everyone enrolled in the class section, by roll number. */
    private static List<JSONObject[]> pupils(JSONObject school, JSONObject cs) throws JSONException {
        List<JSONObject[]> list = new ArrayList<>();
        JSONArray students = school.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            JSONArray enrolments = students.getJSONObject(i).getJSONArray("enrolments");
            for (int j = 0; j < enrolments.length(); j++)
                if (enrolments.getJSONObject(j).getInt("class_section_id") == cs.getInt("id"))
                    list.add(new JSONObject[]{students.getJSONObject(i), enrolments.getJSONObject(j)});
        }
        list.sort((a, b) -> a[1].optString("roll_no").compareTo(b[1].optString("roll_no")));
        return list;
    }

    /** The student session id, refused unless it is enrolled in the class section. */
    private static int pupil(JSONObject school, JSONObject cs, int studentSessionId) throws SchoolServer.Refusal, JSONException {
        JSONObject[] found = enrolment(school, studentSessionId);
        if (found == null || found[1].getInt("class_section_id") != cs.getInt("id"))
            throw new SchoolServer.Refusal("Student not found in this class.");
        return studentSessionId;
    }

    /** The row whose fields named equal the key's, or null. */
    private static JSONObject at(JSONArray rows, JSONObject key, String... fields) throws JSONException {
        int i = indexOf(rows, key, fields);
        return i < 0 ? null : rows.getJSONObject(i);
    }

    private static int indexOf(JSONArray rows, JSONObject key, String... fields) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            boolean same = true;
            for (String field : fields)
                same &= rows.getJSONObject(i).optInt(field) == key.getInt(field);
            if (same)
                return i;
        }
        return -1;
    }

    /** Stores the row in place of the one with the same fields named. */
    private static void replace(JSONArray rows, JSONObject row, String... fields) throws JSONException {
        int i = indexOf(rows, row, fields);
        if (i < 0)
            rows.put(row);
        else
            rows.put(i, row);
    }

    // ---- lookups ----

    private static JSONObject classSection(JSONObject school, int id, int sessionId) throws SchoolServer.Refusal, JSONException {
        JSONObject cs = byId(school.getJSONArray("class_sections"), id);
        if (cs == null || cs.getInt("session_id") != sessionId)
            throw new SchoolServer.Refusal("Class section not found.");
        return cs;
    }

    private static String paperName(JSONObject school, int id) throws JSONException {
        JSONObject paper = byId(school.getJSONArray("papers"), id);
        return paper == null ? "" : paper.getString("name");
    }
}
