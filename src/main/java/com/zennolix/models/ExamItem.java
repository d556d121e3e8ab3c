package com.zennolix.models;

/**
 * An online question paper as the QuestionBank lists give it (read by Gson, so the field names
 * are the reply's keys). url opens the paper; examType and paperLink tell the student's list what
 * the action button does.
 */
public class ExamItem {

    public int id;
    public String name;
    public String title;
    public String url;
    public String examDate;
    public String scheduleDate;
    public String startTime;
    public String endTime;
    public String duration;
    public String maxMarks;
    public String paper;
    public String actionText;
    public int examType;
    public String paperLink;

}
