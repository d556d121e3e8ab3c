package com.zennolix.models;

/**
 * An attendance time slot from the login's "time_slots" list (id, slot_time).
 */
public class TimeSlot {

    public int id;
    public String name;

    public TimeSlot() {
    }

    public TimeSlot(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The slot's name, as the time-slot picker lists it.
     */
    @Override
    public String toString() {
        return name;
    }

}
