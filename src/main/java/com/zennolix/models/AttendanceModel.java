/*
 * Holds one month's attendance summary as plain data, filled field by field through the setters
 * and read back through the getters. The four percentages describe the same month, and records
 * keeps one map per day. halfLeavePercent is reached only as a public field.
 */
package com.zennolix.models;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Attendance of one month ("Mar", year): the shares of present, absent, leave and half leave
 * days in percent, and one record per day (date, reason, status).
 */
public class AttendanceModel {

    public String month;
    public int year;
    public String label;
    public double presentPercent;
    public double absentPercent;
    public double leavePercent;
    public double halfLeavePercent;
    /**
     * Starts as an empty list, so getRecords gives an empty list rather than null until setRecords
     * is called with something else.
     */
    public LinkedList<HashMap<String, String>> records = new LinkedList<>();

    public AttendanceModel() {
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getPresentPercent() {
        return presentPercent;
    }

    public void setPresentPercent(double presentPercent) {
        this.presentPercent = presentPercent;
    }

    public double getAbsentPercent() {
        return absentPercent;
    }

    public void setAbsentPercent(double absentPercent) {
        this.absentPercent = absentPercent;
    }

    public double getLeavePercent() {
        return leavePercent;
    }

    public void setLeavePercent(double leavePercent) {
        this.leavePercent = leavePercent;
    }

    public LinkedList<HashMap<String, String>> getRecords() {
        return records;
    }

    /**
     * Replaces the list reference itself, so later changes to the caller's list show up in this
     * model.
     */
    public void setRecords(LinkedList<HashMap<String, String>> records) {
        this.records = records;
    }

}
