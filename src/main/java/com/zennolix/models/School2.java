package com.zennolix.models;

/**
 * One academic session offered in the session picker; id is the session id sent to
 * v1/login/sessionChange.
 */
public class School2 {

    public int id;

}
