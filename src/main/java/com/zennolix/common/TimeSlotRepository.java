/*
 * Holds a process-wide list of time slots, parsed once from a JSON array of id and slot_time
 * pairs, plus a current index kept in memory. The JSON from the first getInstance call decides the
 * content. clear() drops the instance, which also resets the index to 0.
 */
package com.zennolix.common;

import com.zennolix.models.TimeSlot;

import app.core.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeSlotRepository {

    private ArrayList<TimeSlot> timeSlots = new ArrayList<>();
    private int currentIndex = 0;

    private static TimeSlotRepository instance;

    private TimeSlotRepository(String json) {
        parseTimeSlots(json);
    }

    public static TimeSlotRepository getInstance(String json) {
        if (instance == null) {
            instance = new TimeSlotRepository(json);
        }
        return instance;
    }

    public static void clear() {
        instance = null;
    }

    private void parseTimeSlots(String json) {
        try {
            Logger.log(json);
            JSONArray jTimeSlots = new JSONArray(json);
            for (int i = 0; i < jTimeSlots.length(); i++) {
                JSONObject obj = jTimeSlots.getJSONObject(i);
                TimeSlot timeSlot = new TimeSlot(obj.getInt("id"), obj.getString("slot_time"));
                timeSlots.add(timeSlot);
            }

        } catch (Exception e) {
            // Every exception, not only JSON errors, is caught here, leaving the slots parsed so
            // far.
            e.printStackTrace();
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public TimeSlot getCurrentTimeSlot() {

        // A blank TimeSlot is returned when the list is empty. setCurrentIndex does no range
        // check, so an index past the end makes get throw here.
        return timeSlots.size() == 0 ? new TimeSlot() : timeSlots.get(currentIndex);
    }

    public ArrayList<TimeSlot> getTimeSlots() {
        return timeSlots;
    }

    public TimeSlot getTimeSlot(int index) {
        return timeSlots.size() == 0 ? new TimeSlot() : timeSlots.get(index);
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getTimeSlotCount() {
        return timeSlots.size();
    }

}
