package com.zennolix.models;

/**
 * A student as the attendance list and the login's student list give it. id is the student's
 * session-map id (student_session_id); studentId the student's own id. status is the state the
 * server has recorded, attendance the mark being made on the row (1 present, 2 absent, 3 not
 * marked, 4 leave) and leaveType the chosen leave code, -1 for none.
 */
public class AttendanceRecord {

    public int id;
    public int studentId;
    public int sessionId;
    public int classSectionId;
    public String name;
    public String fatherName;
    public String rollNo;
    public String regNo;
    public String photo;
    public String gender;
    public String className;
    public int routeId;
    public String routeCode;
    public String dob;
    public int isFullDay;
    public AttendanceStatus status = AttendanceStatus.NONE;
    public int attendance;
    public int leaveType = -1;

    public AttendanceRecord() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The student_session_id, which is the id.
     */
    public int getStudentSessionId() {
        return id;
    }

    public void setStudentSessionMapId(int studentSessionMapId) {
        this.id = studentSessionMapId;
    }

    public int getStudentId() {
        return studentId;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getClassSectionId() {
        return classSectionId;
    }

    /**
     * The class section id, under the name the student-record screens use.
     */
    public int getSectionId() {
        return classSectionId;
    }

    public void setClassSectionId(int classSectionId) {
        this.classSectionId = classSectionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    /**
     * The second line under the name in attendance rows: the father's name.
     */
    public String getSubtitle() {
        return fatherName;
    }

    public String getRollNo() {
        return rollNo;
    }

    public void setRollNo(String rollNo) {
        this.rollNo = rollNo;
    }

    public String getPhoto() {
        return photo;
    }

    public void setAvatar(String avatar) {
        this.photo = avatar;
    }

    public void setImage(String image) {
        this.photo = image;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public AttendanceStatus getStatus() {
        return status;
    }

    public void setStatus(AttendanceStatus status) {
        this.status = status;
    }

}
