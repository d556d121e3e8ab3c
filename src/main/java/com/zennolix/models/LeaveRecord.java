package com.zennolix.models;

/**
 * A leave request: its date, reason, status ("Pending", "Approved", ...) and the reason the
 * approver gave.
 */
public class LeaveRecord {

    public String date;
    public String reason;
    public String status;
    public String adminReason;

    public String getDate() {
        return date;
    }

    public String getReason() {
        return reason;
    }

    public String getStatus() {
        return status;
    }

}
