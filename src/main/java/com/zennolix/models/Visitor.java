package com.zennolix.models;

/**
 * An entry of the visitor register. isVerified is 1 once the visit has been confirmed;
 * createdDate is the paging key of the list.
 */
public class Visitor {

    public int id;
    public String name;
    public String mobileNo;
    public String address;
    public String photo;
    public String documents;
    public String purpose;
    public String contactPerson;
    public String cardId;
    public String visitingDate;
    public String createdDate;
    public String inTime;
    public String outTime;
    public int isVerified;

    public Visitor() {
    }

}
