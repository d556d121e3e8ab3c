/*
 * Keeps a process-wide list of students, as AttendanceRecord objects, parsed once from the student
 * list stored in UserPreferences. The current student is chosen by the selected index in those
 * preferences. setCurrentIndex writes that index and getCurrentIndex reads it back, so the choice
 * is stored in preferences rather than held in memory. clear() drops the instance so the next
 * getInstance parses again from preferences.
 */
package com.zennolix.common;

import com.zennolix.models.AttendanceRecord;

import app.core.utils.Logger;

import app.prefs.UserPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentRepository {

    private ArrayList<AttendanceRecord> students = new ArrayList<>();
    private UserPreferences prefs;

    private static StudentRepository instance;

    private StudentRepository(UserPreferences prefs) {
        this.prefs = prefs;
        parseStudents(prefs.getStudentList());
    }

    public static StudentRepository getInstance(UserPreferences prefs) {
        if (instance == null) {
            instance = new StudentRepository(prefs);
        }

        return instance;
    }

    public static void clear() {
        instance = null;
    }

    private void parseStudents(String json) {
        try {
            Logger.log(json);
            // An empty stored list returns before parsing, leaving no students rather than logging
            // a JSON error.
            if (json.length() < 1)
                return;

            JSONArray jStudents = new JSONArray(json);
            for (int i = 0; i < jStudents.length(); i++) {
                JSONObject obj = jStudents.getJSONObject(i);
                AttendanceRecord att = new AttendanceRecord();
                att.setClassSectionId(obj.getInt("class_section_id"));
                att.setSessionId(obj.getInt("session_id"));
                att.setName(obj.getString("name"));
                att.setId(obj.getInt("id"));
                att.setStudentId(obj.getInt("student_id"));
                att.setClassName(obj.getString("class"));
                att.setImage(obj.optString("image"));

                att.setRouteId(obj.optInt("route_id"));
                // Missing values default to "Male" for gender, 0 for route id, and "" for route
                // code and dob.
                att.setGender(obj.optString("gender", "Male"));
                att.routeCode = obj.optString("route_code", "");
                att.dob = obj.optString("dob", "");

                students.add(att);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCurrentIndex() {
        // Uses the same preference getter that SchoolRepository uses to pick the current school.
        return prefs.getSelectedIndex();
    }

    public AttendanceRecord getCurrentStudent() {
        return students.size() == 0 ? new AttendanceRecord() : students.get(prefs.getSelectedIndex());
    }

    public AttendanceRecord getStudent(int index) {
        // With no students any index gives a blank record; otherwise the index must be within
        // 0..count-1.
        return students.size() == 0 ? new AttendanceRecord() : students.get(index);
    }

    public void setCurrentIndex(int index) {
        prefs.setSelectedIndex(index);
    }

    public int getStudentCount() {
        return students.size();
    }

}
