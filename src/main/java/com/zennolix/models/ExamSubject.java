package com.zennolix.models;

/**
 * One period of the timetable. A row shows the subject, the time slot and the teacher, or for
 * teachers the class.
 */
public class ExamSubject {

    public String id;
    public String subjectId;
    public String subjectName;
    public String teacherName;
    public String className;
    public String timeSlot;
    public String day;

    public ExamSubject() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubject() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    /**
     * The time slot, shown on the row's date line.
     */
    public String getDate() {
        return timeSlot;
    }

    public void setTimeSlot(String timeSlot) {
        this.timeSlot = timeSlot;
    }

    /**
     * The teacher, shown on the row's time line.
     */
    public String getTime() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    /**
     * The class, shown instead of the teacher on a teacher's own timetable.
     */
    public String getAlternateTime() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setDay(String day) {
        this.day = day;
    }

}
