package com.zennolix.models;

import java.util.ArrayList;

/**
 * A notice the CEO sends to several schools. schoolIndexes are positions in the school list;
 * pending marks a notice written on this device, whose state shows as statusText and whose status
 * turns -1 when a school could not be reached.
 */
public class Notice extends Almanac {

    public String fromDate;
    public boolean pending;
    public ArrayList<Integer> schoolIndexes;

    public Notice() {
    }

    public void setActivityType(int type) {
        this.type = type;
    }

    public void setSendState(int status) {
        this.status = status;
    }

}
