package com.zennolix.models;

/**
 * A person in pickers and attendance lists. The snake_case names are the server's keys.
 * attendance_status is the marked state, selection the state being marked on the row (1 present,
 * 2 absent, 3 not marked, 4 leave) and leave_type the chosen leave code.
 */
public class User {

    public int id;
    public String name;
    public String avatar;
    public String father_name;
    public String mobile_no;
    public String reg_no;
    public String roll_no;
    public int role_id;
    public String role_name;
    public int session_id;
    public AttendanceStatus attendance_status = AttendanceStatus.NONE;
    public int leave_type = -1;
    public int selection;

    public User() {
    }

    public User(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The name, as list adapters show it.
     */
    @Override
    public String toString() {
        return name;
    }

}
