/*
 * Presenter for the mark entry screen: getStudentsList fetches the marks of a class for a paper
 * and exam category into the view's student list, and submitMarks posts the rows flagged as
 * updated and, on success, asks the view to reload. Both requests use the school code from
 * schoolCode and the template at mSelectedTemplateIndex, whose entries come from the first load.
 * Every callback first checks that onDestory has not cleared the view.
 */
package com.zennolix.activities.AddMark;

import android.view.View;

import com.zennolix.R;
import com.zennolix.common.SchoolRepository;
import com.zennolix.models.ClassStudent;
import com.zennolix.models.ExamCategory;
import com.zennolix.models.Paper;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiCallback;
import com.zennolix.networkOperations.ApiClient;

import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the students of a class with their marks and marksheet details for one paper and exam,
 * with the grade and remark modes and the marksheet templates the school offers, and submits the
 * marks entered. Replies that arrive after onDestory are dropped.
 */
public class StudentMarkPresenter {

    /**
     * A marksheet template; the chosen one is sent with the skill and mark requests.
     */
    public static class Template {
        public String id;
        public String name;
    }

    /**
     * Filled only by the first reply that carries templates, so an index chosen later keeps
     * pointing at the same template across reloads.
     */
    public final ArrayList<Template> mTemplates = new ArrayList<>();
    /**
     * Index into mTemplates, or -1 for no template.
     */
    public int mSelectedTemplateIndex = -1;
    private AddMarkView view;

    public StudentMarkPresenter(AddMarkView view) {
        this.view = view;
    }

    /**
     * For role 100 the code comes from the current school in SchoolRepository; every other role
     * uses the code stored in its preferences.
     */
    private static String schoolCode(UserPreferences prefs) {
        return prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode();
    }

    public void getStudentsList(int classSectionId, int paperId, int examCategoryId) {
        view.showProgress();
        UserPreferences prefs = view.getActivity().userInfo;
        // Example: class section 5, paper 7, exam category 2 and no template give
        // examMarks/getStudentMarks?class_section_id=5&paper_id=7&exam_category_id=2&user_id=...&role_id=...&session_id=...;
        // template_id is inserted before session_id only when one is selected.
        String query = "examMarks/getStudentMarks?class_section_id=" + classSectionId + "&paper_id=" + paperId
                + "&exam_category_id=" + examCategoryId + "&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId()
                + (mSelectedTemplateIndex != -1 ? "&template_id=" + mTemplates.get(mSelectedTemplateIndex).id : "")
                + "&session_id=" + prefs.getSessionId();
        new ApiClient(view.getActivity(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                // Set to null by onDestory; the screen is gone, so the reply is ignored.
                if (view == null) return;
                try {
                    JSONObject json = new JSONObject((String) response);
                    // A refusal shows the server's message and leaves the current list untouched.
                    if (!json.getBoolean("success")) {
                        MessageUtils.showText(view.getActivity(), json.getString("message"));
                        return;
                    }
                    JSONObject result = json.getJSONObject("result");
                    view.setGradeMode(result.optInt("is_grade", 0));
                    view.setRemarkMode(result.optInt("is_remark", 0));
                    JSONArray templates = result.optJSONArray("templates");
                    // mTemplates.isEmpty() keeps a reload from appending the same templates again.
                    if (templates != null && mTemplates.isEmpty()) {
                        for (int i = 0; i < templates.length(); i++) {
                            Template template = new Template();
                            template.id = templates.getJSONObject(i).getString("id");
                            template.name = templates.getJSONObject(i).getString("name");
                            mTemplates.add(template);
                        }
                    }
                    // The view's list is refilled in place; a failure before this line leaves the
                    // old rows shown.
                    view.getStudents().clear();
                    boolean editable = false;
                    JSONArray students = result.getJSONArray("students");
                    for (int i = 0; i < students.length(); i++) {
                        JSONObject item = students.getJSONObject(i);
                        ClassStudent student = new ClassStudent();
                        student.name = item.getString("name");
                        student.rollNo = item.optString("roll_no", "");
                        student.regNo = item.optString("reg_no", "");
                        student.photo = item.optString("photo", "");
                        student.classSectionId = classSectionId;
                        student.studentSessionId = item.getInt("student_session_id");
                        // -1 marks a student with no saved mark; submitMarks likewise sends an
                        // empty mark for anything not above -1.
                        student.savedMark = (float) item.optDouble("mark", -1);
                        student.maxMark = (float) item.optDouble("max_mark", 0);
                        // A missing edit_mode counts as 1, which makes the row editable below.
                        student.editMode = item.optInt("edit_mode", 1);
                        student.remark = item.optString("remark", "");
                        student.grade = item.optString("grade", "");
                        student.addRemarkFlag = item.optInt("add_remark_flag", 0);
                        student.examSkillFlag = item.optInt("exam_skill_flag", 0);
                        student.marksheetRemarks = item.optString("marksheet_remarks", "");
                        student.promotedRemarks = item.optString("promoted_remarks", "");
                        student.totalAttendance = item.optString("total_attendance", "");
                        student.totalWorkingDays = item.optString("total_working_days", "");
                        // Submit is shown when at least one student has edit_mode 1; with no
                        // students, or none editable, it is hidden.
                        editable |= student.editMode == 1;
                        view.getStudents().add(student);
                    }
                    view.setSubmitVisibility(editable ? View.VISIBLE : View.GONE);
                    // The adapter reads the view's list, so it must be told after the list
                    // changes.
                    view.notifyAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageUtils.show(view.getActivity(), R.string.internet_error);
                }
            }

            @Override
            public void onError() {
                if (view == null) return;
                MessageUtils.show(view.getActivity(), R.string.internet_error);
            }

            @Override
            public void onComplete() {
                // Progress is hidden here rather than in each branch above.
                if (view == null) return;
                view.hideProgress();
            }
        }).execute(query, schoolCode(prefs), new FormBody.Builder().build(), true, ApiClient.RequestType.APP1);
    }

    /**
     * Sends the marks, grades, remarks and marksheet details changed since the list was loaded,
     * then reloads it.
     */
    public void submitMarks(ExamCategory examCategory, Specification specification, Paper paper) {
        view.showProgress();
        // disableEvents here is undone by enableEvents in onComplete.
        view.getActivity().disableEvents();
        UserPreferences prefs = view.getActivity().userInfo;
        FormBody.Builder builder = new FormBody.Builder()
                .add("user_id", prefs.getUserId() + "")
                .add("role_id", prefs.getRoleId() + "")
                .add("session_id", prefs.getSessionId() + "")
                .add("class_section_id", specification.getId() + "")
                .add("paper_id", paper.getId() + "")
                .add("exam_category_id", examCategory.getId() + "");
        if (mSelectedTemplateIndex != -1)
            builder.add("template_id", mTemplates.get(mSelectedTemplateIndex).id);
        // count numbers only the updated students, so the form indices stay contiguous: if
        // students 0 and 2 of three changed, they are sent as marks[0] and marks[1].
        int count = 0;
        for (ClassStudent student : view.getStudents()) {
            if (!student.updated)
                continue;
            builder.add("marks[" + count + "][student_session_id]", student.studentSessionId + "");
            // A mark of -1 or lower is sent as an empty string; for example 12.5 is sent as
            // "12.5".
            builder.add("marks[" + count + "][mark]", student.mark > -1 ? student.mark + "" : "");
            // Grade and remark may be null and are sent empty then; the four marksheet fields are
            // added as they stand.
            builder.add("marks[" + count + "][grade]", student.grade == null ? "" : student.grade);
            builder.add("marks[" + count + "][remark]", student.remark == null ? "" : student.remark);
            builder.add("marks[" + count + "][marksheet_remarks]", student.marksheetRemarks);
            builder.add("marks[" + count + "][promoted_remarks]", student.promotedRemarks);
            builder.add("marks[" + count + "][total_attendance]", student.totalAttendance);
            builder.add("marks[" + count + "][total_working_days]", student.totalWorkingDays);
            count++;
        }
        new ApiClient(view.getActivity(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                if (view == null) return;
                try {
                    JSONObject json = new JSONObject((String) response);
                    MessageUtils.showText(view.getActivity(), json.optString("message", ""));
                    // Only a successful save asks the view to reload the list; on a refusal the
                    // entered values stay for correction.
                    if (json.getBoolean("success"))
                        view.loadStudents();
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageUtils.show(view.getActivity(), R.string.internet_error);
                }
            }

            @Override
            public void onError() {
                if (view == null) return;
                MessageUtils.show(view.getActivity(), R.string.internet_error);
            }

            @Override
            public void onComplete() {
                if (view == null) return;
                view.getActivity().enableEvents();
                view.hideProgress();
            }
        }).execute("examMarks/addStudentMarks", schoolCode(prefs), builder.build(), false, ApiClient.RequestType.APP1);
    }

    /**
     * Call when the screen is destroyed; afterwards every callback returns without touching the
     * view.
     */
    public void onDestory() {
        view = null;
    }
}
