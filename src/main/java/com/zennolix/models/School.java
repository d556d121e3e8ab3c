package com.zennolix.models;

/**
 * A school a CEO (role 100) manages, from the login's "schools" list. schoolCode is the school's
 * sub-domain, lower-cased.
 */
public class School {

    public int id;
    public String schoolCode;
    public String name;

    public School() {
    }

}
