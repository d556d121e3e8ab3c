package com.zennolix.models;

/**
 * Attendance state of a student or user. toString gives the server's code for the state ("P",
 * "A", "L", "HL", "PL", "NM"), which the attendance rows show as the status label; NONE means not
 * marked yet and gives "".
 */
public enum AttendanceStatus {
    NONE(""),
    PRESENT("P"),
    ABSENT("A"),
    LEAVE("L"),
    HALF_LEAVE("HL"),
    PREPARATORY_LEAVE("PL"),
    NOT_MARKED("NM");

    private final String code;

    AttendanceStatus(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
