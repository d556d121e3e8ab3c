package com.zennolix.models;

import java.io.Serializable;

/**
 * A request waiting for approval (an event or an expense). status: 0 waiting, 1 approved,
 * 2 rejected.
 */
public class Approval implements Serializable {

    public String id;
    public String title;
    public String name;
    public String date;
    public String description;
    public String amount;
    public int status;

}
