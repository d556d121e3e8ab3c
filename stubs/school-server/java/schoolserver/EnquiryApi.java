package schoolserver;

import static schoolserver.SchoolServer.byId;
import static schoolserver.SchoolServer.userById;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The admission enquiries: the form's lists (purposes, enquiry types, source types), adding an
 * enquiry, and one enquiry's details as fields to view and update, with the options of its
 * drop-down fields. Seeded from enquiries-data.json into the server's data under "enquiries", per
 * school code: the lists, the fields the details show ("fields" and the "other_details" ones) and
 * the enquiries; added and updated enquiries are kept there. Parents (role 5) get none of it.
 */
class EnquiryApi {

    private static final String KEY = "enquiries";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    static void register(SchoolServer server) {
        try {
            state(server);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.register("enquiry/enquiryData.json", call -> enquiryData(server, call));
        server.register("enquiry/getSourceTypes", call -> sourceTypes(server, call));
        server.register("enquiry/add.json", call -> add(server, call));
        server.register("enquiry/enquiryFullDetails", call -> details(server, call));
        server.register("enquiry/getEnquiryKeyData", call -> keyData(server, call));
        server.register("enquiry/enquiryUpdate", call -> update(server, call));
    }

    /** The area's state for every school; loaded from the seed at start (and again after a reset). */
    private static JSONObject state(SchoolServer server) throws JSONException {
        JSONObject all = server.data().optJSONObject(KEY);
        if (all == null) {
            all = SchoolServer.readJson("enquiries-data.json");
            server.data().put(KEY, all);
        }
        return all;
    }

    /** The school's part of the area's state. */
    private static JSONObject area(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject school = state(server).optJSONObject(c.school.getString("code"));
        if (school == null)
            throw new SchoolServer.Refusal("Enquiries are not set up for this school.");
        return school;
    }

    /** The caller, whose role must be the one the app sends; parents are refused. */
    private static JSONObject caller(SchoolServer.Call c, String userField) throws SchoolServer.Refusal, JSONException {
        JSONObject user = userById(c.school, c.needInt(userField));
        if (c.needInt("role_id") != user.getInt("role_id"))
            throw new SchoolServer.Refusal("User not found.");
        if (user.getInt("role_id") == 5)
            throw new SchoolServer.Refusal("You are not allowed to see enquiries.");
        return user;
    }

    // ---- endpoints ----

    /** The lists of the enquiry forms and desk, one reply for both the add form and the desk. */
    private static JSONObject enquiryData(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject area = area(server, c);
        return SchoolServer.ok(new JSONObject().put("enquiryLeads", area.getJSONObject("enquiry_leads"))
                .put("purpose", area.getJSONArray("purposes"))
                .put("enquiryType", area.getJSONObject("enquiry_types"))
                .put("sourceTypes", area.getJSONObject("source_types")));
    }

    private static JSONObject sourceTypes(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        return SchoolServer.ok(keyVals(area(server, c).getJSONObject("source_types")));
    }

    /** A new open enquiry, checked as the add form checks it. */
    private static JSONObject add(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject creator = caller(c, "created_by");
        int sessionId = c.needInt("session_id");
        if (byId(c.school.getJSONArray("sessions"), sessionId) == null)
            throw new SchoolServer.Refusal("Session not found.");
        JSONObject area = area(server, c);
        JSONObject enquiry = new JSONObject().put("session_id", sessionId);
        fill(c, area, area.getJSONArray("fields"), "%s", enquiry);
        checkChildName(enquiry);

        int id = area.getInt("next_enquiry_id");
        area.put("next_enquiry_id", id + 1);
        area.getJSONArray("enquiries").put(enquiry.put("id", id).put("created_by", creator.getInt("id"))
                .put("created_date", new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date()))
                .put("enquiry_status", 1).put("other_details", new JSONObject()));
        return SchoolServer.message(true, "Enquiry added successfully.");
    }

    /** The enquiry as fields; an open enquiry can be updated (isUpdate 1), a closed one only viewed. */
    private static JSONObject details(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        caller(c, "user_id");
        JSONObject area = area(server, c);
        JSONObject enquiry = enquiry(area, c);
        JSONArray details = new JSONArray();
        JSONArray fields = area.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++)
            details.put(field(c.school, area, fields.getJSONObject(i), enquiry.optString(fields.getJSONObject(i).getString("key"))));
        JSONArray other = new JSONArray();
        fields = area.getJSONArray("other_details");
        for (int i = 0; i < fields.length(); i++)
            other.put(field(c.school, area, fields.getJSONObject(i),
                    enquiry.getJSONObject("other_details").optString(fields.getJSONObject(i).getString("key"))));
        details.put(new JSONObject().put("key", "other_details").put("label", area.getString("other_details_label"))
                .put("DataDetails", other));
        return SchoolServer.ok(new JSONObject().put("isUpdate", enquiry.getInt("enquiry_status")).put("Details", details));
    }

    /** The options of one drop-down field. */
    private static JSONObject keyData(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        String key = c.need("key");
        caller(c, "user_id");
        return SchoolServer.ok(options(c.school, area(server, c), key));
    }

    /**
     * Saves the editable fields of an open enquiry, each checked first (Details[key] and
     * Details[other_details][key]); answers the enquiry's row as the desk lists it.
     */
    private static JSONObject update(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        caller(c, "user_id");
        JSONObject area = area(server, c);
        JSONObject enquiry = enquiry(area, c);
        if (enquiry.getInt("enquiry_status") != 1)
            throw new SchoolServer.Refusal("This enquiry is closed.");
        // Changed on a copy, which replaces the stored enquiry once every field has passed.
        JSONObject updated = new JSONObject(enquiry.toString());
        fill(c, area, area.getJSONArray("fields"), "Details[%s]", updated);
        fill(c, area, area.getJSONArray("other_details"), "Details[other_details][%s]", updated.getJSONObject("other_details"));
        checkChildName(updated);
        JSONArray enquiries = area.getJSONArray("enquiries");
        for (int i = 0; i < enquiries.length(); i++)
            if (enquiries.getJSONObject(i) == enquiry)
                enquiries.put(i, updated);
        return SchoolServer.message(true, "Enquiry updated successfully.").put("result", row(c.school, area, updated));
    }

    // ---- helpers ----

    private static JSONObject enquiry(JSONObject area, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject enquiry = byId(area.getJSONArray("enquiries"), c.needInt("enquiry_id"));
        if (enquiry == null)
            throw new SchoolServer.Refusal("Enquiry not found.");
        return enquiry;
    }

    /** One field as the details screen reads it; a drop-down's value is its option's key. */
    private static JSONObject field(JSONObject school, JSONObject area, JSONObject field, String value) throws SchoolServer.Refusal, JSONException {
        String text = value;
        if (field.getInt("is_drop_down") == 1 && !value.isEmpty())
            text = label(options(school, area, field.getString("key")), value);
        return new JSONObject(field.toString()).put("value", value).put("text_value", text);
    }

    /** Puts the sent value (form field named by pattern) of each editable field into, once checked. */
    private static void fill(SchoolServer.Call c, JSONObject area, JSONArray fields, String pattern, JSONObject into) throws SchoolServer.Refusal, JSONException {
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = field.getString("key");
            if (field.getInt("is_edit") == 1)
                into.put(key, check(c.school, area, field, c.opt(String.format(pattern, key)).trim()));
        }
    }

    /** An enquiry for a new admission names the student. */
    private static void checkChildName(JSONObject enquiry) throws SchoolServer.Refusal, JSONException {
        if (enquiry.getString("purpose").equalsIgnoreCase("New admission") && enquiry.getString("child_name").isEmpty())
            throw new SchoolServer.Refusal("Student name is required.");
    }

    /** The value of a field if it passes the field's rules, else the refusal the app shows. */
    private static String check(JSONObject school, JSONObject area, JSONObject field, String value) throws SchoolServer.Refusal, JSONException {
        String key = field.getString("key");
        String label = field.getString("label");
        if (value.isEmpty()) {
            if (field.getInt("is_required") == 1)
                throw new SchoolServer.Refusal(label + " is required.");
            return value;
        }
        if (field.getInt("is_drop_down") == 1 && label(options(school, area, key), value) == null)
            throw new SchoolServer.Refusal("Please select a valid " + label + ".");
        if (key.contains("mobile") && !value.matches("\\d{10}"))
            throw new SchoolServer.Refusal("Please enter a valid 10 digit " + label + ".");
        if (key.contains("email") && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new SchoolServer.Refusal("Please enter a valid " + label + ".");
        if (field.getInt("is_calender") == 1) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                format.setLenient(false);
                format.parse(value);
            } catch (ParseException e) {
                throw new SchoolServer.Refusal("Please enter a valid " + label + ".");
            }
        }
        return value;
    }

    /** The options of a drop-down field as [{key, val}]. */
    private static JSONArray options(JSONObject school, JSONObject area, String key) throws SchoolServer.Refusal, JSONException {
        switch (key) {
            case "gender":
            case "purpose":
                JSONArray names = area.getJSONArray(key.equals("gender") ? "genders" : "purposes");
                JSONArray result = new JSONArray();
                for (int i = 0; i < names.length(); i++)
                    result.put(new JSONObject().put("key", names.getString(i)).put("val", names.getString(i)));
                return result;
            case "type":
                return keyVals(area.getJSONObject("enquiry_types"));
            case "source_type":
                return keyVals(area.getJSONObject("source_types"));
            case "class_section_id":
                JSONArray sections = new JSONArray();
                JSONArray all = school.getJSONArray("class_sections");
                for (int i = 0; i < all.length(); i++)
                    if (all.getJSONObject(i).getInt("session_id") == school.getInt("current_session_id"))
                        sections.put(new JSONObject().put("key", all.getJSONObject(i).getInt("id") + "")
                                .put("val", SchoolServer.sectionName(school, all.getJSONObject(i))));
                return sections;
            default:
                throw new SchoolServer.Refusal("This field has no options.");
        }
    }

    /** {"1": "Hot", …} as [{"key":"1","val":"Hot"}, …], in key order. */
    private static JSONArray keyVals(JSONObject map) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 1; map.has(i + ""); i++)
            result.put(new JSONObject().put("key", i + "").put("val", map.getString(i + "")));
        return result;
    }

    private static String label(JSONArray options, String key) throws JSONException {
        for (int i = 0; i < options.length(); i++)
            if (options.getJSONObject(i).getString("key").equals(key))
                return options.getJSONObject(i).getString("val");
        return null;
    }

    /** The enquiry as a row of the desk's list. */
    private static JSONObject row(JSONObject school, JSONObject area, JSONObject enquiry) throws SchoolServer.Refusal, JSONException {
        String created = enquiry.getString("created_date");
        String date = created;
        try {
            date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(created));
        } catch (ParseException e) {
            // kept as stored
        }
        return new JSONObject().put("id", enquiry.getInt("id"))
                .put("name", enquiry.getString("name")).put("child_name", enquiry.getString("child_name"))
                .put("mobile_no", enquiry.getString("mobile_no")).put("address", enquiry.getString("address"))
                .put("purpose", enquiry.getString("purpose"))
                .put("class_section", SchoolServer.sectionName(school, Integer.parseInt(enquiry.getString("class_section_id"))))
                .put("enquiry_status", enquiry.getInt("enquiry_status") == 1 ? "Open" : "Closed")
                .put("date", date)
                .put("type", label(options(school, area, "type"), enquiry.getString("type")))
                .put("schedule_date", enquiry.getJSONObject("other_details").optString("follow_up_date"))
                .put("createdDate", created);
    }
}
