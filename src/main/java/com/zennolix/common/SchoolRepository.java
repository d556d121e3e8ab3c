/*
 * Keeps a process-wide list of schools, parsed once from the school list stored in
 * UserPreferences, and picks the current one by the selected index kept in those preferences. The
 * list is built only on the first getInstance call; clear() makes the next call rebuild it from
 * preferences.
 */
package com.zennolix.common;

import com.zennolix.models.School;

import app.core.utils.Logger;

import app.prefs.UserPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolRepository {

    private ArrayList<School> schools = new ArrayList<>();
    private UserPreferences prefs;

    private static SchoolRepository instance;

    private SchoolRepository(UserPreferences prefs) {
        this.prefs = prefs;
        parseSchools(prefs.getSchoolList());
    }

    public static SchoolRepository getInstance(UserPreferences prefs) {
        if (instance == null) {
            instance = new SchoolRepository(prefs);
        }
        return instance;
    }

    public static void clear() {
        instance = null;
    }

    private void parseSchools(String json) {
        try {
            Logger.log(json);
            JSONArray jSchools = new JSONArray(json);
            for (int i = 0; i < jSchools.length(); i++) {
                JSONObject obj = jSchools.getJSONObject(i);
                School school = new School();
                school.id = obj.getInt("id");
                // Codes are lower-cased on load, so anything compared against them should be lower
                // case too.
                school.schoolCode = obj.getString("school_code").toLowerCase();
                school.name = obj.getString("school_name");
                schools.add(school);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public School getCurrentSchool() {

        // An empty list gives a new blank School; otherwise the stored index must be within
        // 0..count-1, or get throws IndexOutOfBoundsException.
        return schools.size() == 0 ? new School() : schools.get(prefs.getSelectedIndex());
    }

    public ArrayList<School> getSchools() {
        return schools;
    }

    public int getSchoolCount() {
        return schools.size();
    }

}
