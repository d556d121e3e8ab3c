package schoolserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The CEO's income (v1/income/ceo_income.json) and expense (v1/Expense/listV2.json) reports of a
 * school and session, each with the total of its rows. Seeded from reports-data.json into the
 * server's data under "reports", per school code.
 */
class ReportsApi {

    private static final String KEY = "reports";
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    static void register(SchoolServer server) {
        try {
            state(server);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.register("v1/income/ceo_income.json", call -> income(server, call));
        server.register("v1/Expense/listV2.json", call -> expenses(server, call));
    }

    /** The area's state for every school; loaded from the seed at start (and again after a reset). */
    private static JSONObject state(SchoolServer server) throws JSONException {
        if (!server.data().has(KEY))
            server.data().put(KEY, SchoolServer.readJson("reports-data.json"));
        return server.data().getJSONObject(KEY);
    }

    /** The school's entries of one kind in the session, in date order. */
    private static List<JSONObject> entries(SchoolServer server, SchoolServer.Call c, String kind) throws SchoolServer.Refusal, JSONException {
        int sessionId = c.needInt("session_id");
        if (SchoolServer.byId(c.school.getJSONArray("sessions"), sessionId) == null)
            throw new SchoolServer.Refusal("Session not found.");
        JSONObject area = state(server).optJSONObject(c.school.getString("code"));
        JSONArray all = area == null ? new JSONArray() : area.getJSONArray(kind);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("session_id") == sessionId)
                list.add(all.getJSONObject(i));
        list.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));
        return list;
    }

    /**
     * One row per month and income head, in date order: type 1 the session's (month_id 1-12 keeps
     * one month), other types those of the date.
     */
    private static JSONObject income(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        boolean monthly = c.needInt("type") == 1;
        int month = monthly && !c.opt("month_id").isEmpty() ? c.needInt("month_id") : 0;
        String date = monthly ? "" : c.need("date");
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        int total = 0;
        for (JSONObject entry : entries(server, c, "income")) {
            String day = entry.getString("date");
            int monthOf = Integer.parseInt(day.substring(5, 7));
            if ((month > 0 && monthOf != month) || (!date.isEmpty() && !day.equals(date)))
                continue;
            String name = MONTHS[monthOf - 1] + " " + day.substring(0, 4);
            JSONObject row = rows.get(name + "/" + entry.getString("income_head"));
            if (row == null) {
                row = new JSONObject().put("income_head", entry.getString("income_head")).put("month", name).put("amount", 0);
                rows.put(name + "/" + entry.getString("income_head"), row);
            }
            row.put("amount", row.getInt("amount") + entry.getInt("amount"));
            total += entry.getInt("amount");
        }
        return SchoolServer.ok(new JSONObject().put("total_amount", total).put("lists", new JSONArray(rows.values())));
    }

    /**
     * The session's expenses (of the date, when one is sent), newest first, a page at a time;
     * total_amount is the sum of all of them.
     */
    private static JSONObject expenses(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        if (c.needInt("role_id") != user.getInt("role_id"))
            throw new SchoolServer.Refusal("User not found.");
        String date = c.opt("date");
        List<JSONObject> rows = new ArrayList<>();
        int total = 0;
        for (JSONObject entry : entries(server, c, "expenses")) {
            if (!entry.getString("date").startsWith(date))
                continue;
            rows.add(new JSONObject().put("id", entry.getInt("id")).put("expense_head", entry.getString("expense_head"))
                    .put("amount", entry.getInt("amount")).put("date", entry.getString("date")));
            total += entry.getInt("amount");
        }
        JSONObject reply = ApprovalsApi.page(rows, c);
        reply.getJSONObject("result").put("total_amount", total);
        return reply;
    }
}
