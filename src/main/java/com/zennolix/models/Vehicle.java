package com.zennolix.models;

/**
 * A school vehicle: its number and who to contact about it.
 */
public class Vehicle {

    public int id;
    public String vehicleNo;
    public String contactPerson;
    public String contactNo;

    public Vehicle(int id, String vehicleNo, String contactPerson, String contactNo) {
        this.id = id;
        this.vehicleNo = vehicleNo;
        this.contactPerson = contactPerson;
        this.contactNo = contactNo;
    }

}
