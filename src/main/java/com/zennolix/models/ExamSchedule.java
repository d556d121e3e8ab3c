package com.zennolix.models;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The exam schedule of one exam category: one entry per paper with the keys "time", "date" and
 * "subject".
 */
public class ExamSchedule {

    public String categoryName;
    public ArrayList<HashMap<String, String>> schedules = new ArrayList<>();

    public ExamSchedule() {
    }

    public String getName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public ArrayList<HashMap<String, String>> getSchedules() {
        return schedules;
    }

    public ArrayList<HashMap<String, String>> getEntries() {
        return schedules;
    }

}
