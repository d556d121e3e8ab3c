package schoolserver;

import static schoolserver.SchoolServer.contains;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fees: a child's fee rows and receipts, head-wise components, payment orders, the staff's
 * class collection report with fee remarks, and the CEO's school fee per class section. Seeded
 * from fees-data.json into server.data() under "fees". A row's dues are its heads (and fine) less
 * what receipts allocated to them; a payment order becomes receipts once the gateway reports it
 * paid (completeOrders).
 */
public class FeesApi {

    private static final String DATE = "dd MMM yyyy";

    static void register(SchoolServer server) {
        load(server);
        server.register("user_fee_payment", call -> feeList(server, call));
        server.register("userFeePayment/getFeeHeads", call -> feeHeads(server, call));
        server.register("UserFeePayment/getPaymentUrl", call -> paymentUrl(server, call));
        server.register("feeCollections/getConfigMonth", call -> configMonths(server, call));
        server.register("feeCollections/feePaidUnpaidReport", call -> collectionReport(server, call));
        server.register("feeCollections/addUserRemarks", call -> addRemark(server, call));
        server.register("feeCollections/getUserRemarks", call -> remarks(server, call));
        server.register("v1/fees.json", call -> schoolFee(server, call));
    }

    /** The gateway's report: every pending order is paid and becomes a receipt per session. */
    public static void completeOrders(SchoolServer server, String schoolCode) {
        synchronized (server) {
            try {
                JSONObject fees = fees(server, schoolCode);
                JSONObject school = server.findSchool(schoolCode);
                JSONArray orders = fees.getJSONArray("orders");
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject order = orders.getJSONObject(i);
                    if (!"pending".equals(order.getString("status")))
                        continue;
                    order.put("status", "paid");
                    Map<Integer, List<JSONObject>> byEnrolment = new LinkedHashMap<>();
                    JSONArray allocations = order.getJSONArray("allocations");
                    for (int j = 0; j < allocations.length(); j++) {
                        JSONObject allocation = allocations.getJSONObject(j);
                        byEnrolment.computeIfAbsent(allocation.getInt("student_session_id"), k -> new ArrayList<>()).add(allocation);
                    }
                    for (Map.Entry<Integer, List<JSONObject>> entry : byEnrolment.entrySet())
                        addReceipt(school, fees, entry.getKey(), entry.getValue());
                }
            } catch (JSONException | SchoolServer.Refusal e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- parent: fee rows, heads, payment ----

    private static JSONObject feeList(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject fees = fees(server, c.school.getString("code"));
        JSONObject enrolment = enrolment(c.school, c.needInt("student_session_id"));
        if (enrolment.getInt("session_id") != c.needInt("session_id"))
            throw new SchoolServer.Refusal("Student not found.");
        List<Row> rows = rows(c.school, fees, enrolment);
        double paid = 0, unpaid = 0;
        JSONArray feeRows = new JSONArray();
        JSONObject previous = null;
        for (Row row : rows) {
            feeRows.put(new JSONObject().put("payment_for", row.name)
                    .put("payable_amt", "" + row.payable).put("fine_amt", "" + row.fine).put("paid_amt", "" + row.paid)
                    .put("is_head_wise", row.headWise ? 1 : 0).put("is_previous_balance", row.previous ? 1 : 0)
                    .put("effective_total", row.due()));
            if (!row.previous)
                paid += row.paid;
            unpaid += row.due();
            if (row.previous)
                previous = new JSONObject().put("sid", row.enrolmentId).put("ssid", row.sessionId);
        }
        JSONArray payments = new JSONArray();
        JSONArray receipts = fees.getJSONArray("receipts");
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            if (receipt.getInt("student_session_id") == enrolment.getInt("id"))
                payments.put(new JSONObject().put("submission_date", receipt.getString("submission_date"))
                        .put("paid_amt", "" + receipt.getInt("paid_amt")).put("receipt_no", receipt.getString("receipt_no"))
                        .put("current_balance", "" + receipt.getInt("current_balance"))
                        .put("payment_for", receipt.getString("payment_for"))
                        .put("receipt_url", fees.getString("receipt_url") + receipt.getString("receipt_no")));
        }
        JSONObject result = new JSONObject().put("total_balance", unpaid).put("total_paid", paid).put("total_unpaid", unpaid)
                .put("sessions", sessionName(c.school, enrolment.getInt("session_id")))
                .put("school_payment_status", fees.getInt("payment_status"))
                .put("school_payment_url", fees.getString("school_payment_url"))
                .put("is_balance_column", fees.getInt("is_balance_column"))
                .put("total_fees_str", feeRows).put("payment_amt", payments);
        if (previous != null)
            result.put("prev_student_detail", previous);
        return SchoolServer.ok(result);
    }

    private static JSONObject feeHeads(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject fees = fees(server, c.school.getString("code"));
        JSONObject enrolment = enrolment(c.school, c.needInt("student_session_id"));
        if (enrolment.getInt("session_id") != c.needInt("session_id"))
            throw new SchoolServer.Refusal("Student not found.");
        Row row = find(rows(c.school, fees, enrolment), c.need("month"));
        if (row == null || !row.headWise)
            throw new SchoolServer.Refusal("Fee month not found.");
        JSONArray heads = new JSONArray();
        for (Head head : row.heads)
            if (head.due > 0)
                heads.put(new JSONObject().put("componentId", "" + head.id).put("name", head.name).put("amount", head.due).put("selected", false));
        return SchoolServer.ok(heads);
    }

    /**
     * Months are looked up among the dues of the named session and of the child's latest one (a
     * previous-balance row carries its session's name); the amount must be what they come to.
     */
    private static JSONObject paymentUrl(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject fees = fees(server, c.school.getString("code"));
        JSONObject enrolment = enrolment(c.school, c.needInt("student_session_id"));
        if (enrolment.getInt("session_id") != c.needInt("session_id"))
            throw new SchoolServer.Refusal("Student not found.");
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        JSONObject student = studentOf(c.school, enrolment.getInt("id"));
        if (!contains(user.optJSONArray("children"), student.getInt("id")))
            throw new SchoolServer.Refusal("Student not found.");
        List<Row> rows = rows(c.school, fees, enrolment);
        JSONObject latest = latestEnrolment(student);
        if (latest != enrolment)
            rows.addAll(rows(c.school, fees, latest));
        String feeHead = c.opt("fee_head");
        JSONArray allocations = new JSONArray();
        int amount = 0;
        for (String month : c.need("select_month").split(",")) {
            Row row = find(rows, month.trim());
            if (row == null || row.due() <= 0)
                throw new SchoolServer.Refusal("No fee is due for " + month.trim() + ".");
            if (feeHead.isEmpty()) {
                amount += row.due();
                row.allocateAll(allocations);
            } else {
                for (String id : feeHead.split(",")) {
                    Head head = id.trim().matches("\\d+") ? row.head(Integer.parseInt(id.trim())) : null;
                    if (head == null || head.due <= 0)
                        throw new SchoolServer.Refusal("No fee is due for this fee head.");
                    amount += head.due;
                    allocations.put(allocation(row.enrolmentId, row.name, head.id, head.due));
                }
            }
        }
        if (amount != c.needInt("total_amount"))
            throw new SchoolServer.Refusal("The amount does not match the fees due. Please refresh and try again.");
        int orderId = fees.getInt("next_order");
        fees.put("next_order", orderId + 1);
        String url = fees.getString("gateway_url") + orderId;
        fees.getJSONArray("orders").put(new JSONObject().put("order_id", orderId).put("user_id", user.getInt("id"))
                .put("student_session_id", enrolment.getInt("id")).put("session_id", enrolment.getInt("session_id"))
                .put("select_month", c.need("select_month")).put("fee_head", feeHead).put("amount", amount)
                .put("allocations", allocations).put("status", "pending").put("url", url));
        return SchoolServer.ok(url);
    }

    // ---- staff: collection report and remarks ----

    private static JSONObject configMonths(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject plan = plan(fees(server, c.school.getString("code")), c.needInt("session_id"));
        if (plan == null)
            throw new SchoolServer.Refusal("Fees are not configured for this session.");
        JSONArray months = new JSONArray();
        for (int i = 0; i < plan.getJSONArray("months").length(); i++)
            months.put(plan.getJSONArray("months").getJSONObject(i).getString("name"));
        return SchoolServer.ok(months);
    }

    /** The class's students of the session with their paid and due amounts, for the chosen months or all. */
    private static JSONObject collectionReport(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject fees = fees(server, c.school.getString("code"));
        int sessionId = c.needInt("session_id");
        int classSectionId = c.needInt("class_section_id");
        JSONObject classSection = null;
        JSONArray classSections = c.school.getJSONArray("class_sections");
        for (int i = 0; i < classSections.length(); i++)
            if (classSections.getJSONObject(i).getInt("id") == classSectionId && classSections.getJSONObject(i).getInt("session_id") == sessionId)
                classSection = classSections.getJSONObject(i);
        if (classSection == null)
            throw new SchoolServer.Refusal("Class section not found.");
        JSONObject plan = plan(fees, sessionId);
        if (plan == null)
            throw new SchoolServer.Refusal("Fees are not configured for this session.");
        List<String> chosen = new ArrayList<>();
        for (String month : c.opt("months").split(","))
            if (!month.trim().isEmpty())
                chosen.add(month.trim());
        for (String month : chosen)
            if (!hasMonth(plan, month))
                throw new SchoolServer.Refusal("Fee month not found.");
        JSONArray result = new JSONArray();
        JSONArray students = c.school.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            JSONObject student = students.getJSONObject(i);
            JSONArray enrolments = student.getJSONArray("enrolments");
            for (int j = 0; j < enrolments.length(); j++) {
                JSONObject enrolment = enrolments.getJSONObject(j);
                if (enrolment.getInt("class_section_id") != classSectionId || enrolment.getInt("session_id") != sessionId)
                    continue;
                int paid = 0, total = 0;
                StringBuilder paidMonths = new StringBuilder();
                for (Row row : rows(c.school, fees, enrolment)) {
                    if (row.previous || (!chosen.isEmpty() && !chosen.contains(row.name)))
                        continue;
                    paid += row.paid;
                    total += row.payable + row.fine;
                    if (row.due() <= 0)
                        paidMonths.append(paidMonths.length() == 0 ? "" : ",").append(row.name);
                }
                JSONObject guardian = fees.getJSONObject("guardians").optJSONObject("" + student.getInt("id"));
                result.put(new JSONObject().put("roll_no", enrolment.getString("roll_no"))
                        .put("student_session_id", "" + enrolment.getInt("id")).put("pay_mon", paidMonths.toString())
                        .put("student_name", student.getString("name")).put("father_name", student.getString("father_name"))
                        .put("m_mobile_no", guardian == null ? "" : guardian.optString("m_mobile_no"))
                        .put("f_mobile_no", guardian == null ? "" : guardian.optString("f_mobile_no"))
                        .put("paid", "" + paid).put("total_amount", "" + total).put("balance", "" + (total - paid)));
            }
        }
        return SchoolServer.ok(result);
    }

    private static JSONObject addRemark(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject fees = fees(server, c.school.getString("code"));
        JSONObject enrolment = enrolment(c.school, c.needInt("student_session_id"));
        JSONObject user = SchoolServer.userById(c.school, c.needInt("user_id"));
        String remark = c.need("remarks").trim();
        if (remark.isEmpty())
            throw new SchoolServer.Refusal("Please enter a remark.");
        fees.getJSONArray("remarks").put(new JSONObject().put("student_session_id", enrolment.getInt("id"))
                .put("mobile_no", c.opt("mobile_no")).put("remarks", remark).put("user_id", user.getInt("id"))
                .put("role_id", c.needInt("role_id")).put("session_id", c.needInt("session_id"))
                .put("date", new SimpleDateFormat(DATE, Locale.ENGLISH).format(new Date())));
        return SchoolServer.message(true, "Remark saved.");
    }

    /** Newest first. */
    private static JSONObject remarks(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject fees = fees(server, c.school.getString("code"));
        int enrolmentId = enrolment(c.school, c.needInt("student_session_id")).getInt("id");
        JSONArray all = fees.getJSONArray("remarks");
        JSONArray result = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--)
            if (all.getJSONObject(i).getInt("student_session_id") == enrolmentId)
                result.put(new JSONObject().put("remarks", all.getJSONObject(i).getString("remarks"))
                        .put("date", all.getJSONObject(i).getString("date")));
        return SchoolServer.ok(result);
    }

    // ---- CEO: the school's collective fee ----

    /** Per class section of the session, what its students' months come to, what is paid and what is due. */
    private static JSONObject schoolFee(SchoolServer server, SchoolServer.Call c) throws SchoolServer.Refusal, JSONException {
        JSONObject fees = fees(server, c.school.getString("code"));
        int sessionId = c.needInt("session_id");
        if (plan(fees, sessionId) == null)
            throw new SchoolServer.Refusal("Fees are not configured for this session.");
        JSONArray lists = new JSONArray();
        int allTotal = 0, allPaid = 0;
        JSONArray classSections = c.school.getJSONArray("class_sections");
        for (int i = 0; i < classSections.length(); i++) {
            JSONObject classSection = classSections.getJSONObject(i);
            if (classSection.getInt("session_id") != sessionId)
                continue;
            int total = 0, paid = 0;
            JSONArray students = c.school.getJSONArray("students");
            for (int j = 0; j < students.length(); j++) {
                JSONArray enrolments = students.getJSONObject(j).getJSONArray("enrolments");
                for (int k = 0; k < enrolments.length(); k++)
                    if (enrolments.getJSONObject(k).getInt("class_section_id") == classSection.getInt("id"))
                        for (Row row : monthRows(fees, enrolments.getJSONObject(k))) {
                            total += row.payable + row.fine;
                            paid += row.paid;
                        }
            }
            lists.put(new JSONObject().put("class_name", SchoolServer.sectionName(c.school, classSection))
                    .put("total_amount", total).put("paid", paid).put("balance", total - paid));
            allTotal += total;
            allPaid += paid;
        }
        return SchoolServer.ok(new JSONObject().put("total_amount", allTotal).put("total_paid", allPaid)
                .put("total_balance", allTotal - allPaid).put("lists", lists));
    }

    // ---- dues ----

    private static class Head {
        int id, due;
        String name;
    }

    /** One fee row: a month of the enrolment's session, or the whole due of an earlier session. */
    private static class Row {
        String name;
        int enrolmentId, sessionId, payable, fine, paid, fineDue;
        boolean headWise, previous;
        final List<Head> heads = new ArrayList<>();
        /** For a previous-balance row, the months it stands for. */
        final List<Row> months = new ArrayList<>();

        int due() {
            return payable + fine - paid;
        }

        Head head(int id) {
            for (Head head : heads)
                if (head.id == id)
                    return head;
            return null;
        }

        void allocateAll(JSONArray into) throws JSONException {
            if (previous) {
                for (Row month : months)
                    month.allocateAll(into);
                return;
            }
            for (Head head : heads)
                if (head.due > 0)
                    into.put(allocation(enrolmentId, name, head.id, head.due));
            if (fineDue > 0)
                into.put(allocation(enrolmentId, name, 0, fineDue));
        }
    }

    /** The enrolment's months, after one previous-balance row per earlier session that still has dues. */
    private static List<Row> rows(JSONObject school, JSONObject fees, JSONObject enrolment) throws JSONException, SchoolServer.Refusal {
        List<Row> rows = new ArrayList<>();
        JSONObject student = studentOf(school, enrolment.getInt("id"));
        JSONArray enrolments = student.getJSONArray("enrolments");
        for (int i = 0; i < enrolments.length(); i++) {
            JSONObject earlier = enrolments.getJSONObject(i);
            if (earlier.getInt("session_id") >= enrolment.getInt("session_id"))
                continue;
            Row previous = new Row();
            previous.previous = true;
            previous.name = sessionName(school, earlier.getInt("session_id"));
            previous.enrolmentId = earlier.getInt("id");
            previous.sessionId = earlier.getInt("session_id");
            for (Row month : monthRows(fees, earlier)) {
                previous.months.add(month);
                previous.payable += month.due();
            }
            if (previous.due() > 0)
                rows.add(previous);
        }
        List<Row> months = monthRows(fees, enrolment);
        if (months.isEmpty())
            throw new SchoolServer.Refusal("Fees are not configured for this session.");
        rows.addAll(months);
        return rows;
    }

    private static List<Row> monthRows(JSONObject fees, JSONObject enrolment) throws JSONException {
        List<Row> rows = new ArrayList<>();
        int enrolmentId = enrolment.getInt("id");
        JSONObject plan = plan(fees, enrolment.getInt("session_id"));
        if (plan == null)
            return rows;
        JSONArray months = plan.getJSONArray("months");
        for (int i = 0; i < months.length(); i++) {
            JSONObject month = months.getJSONObject(i);
            Row row = new Row();
            row.name = month.getString("name");
            row.enrolmentId = enrolmentId;
            row.sessionId = enrolment.getInt("session_id");
            row.headWise = plan.optInt("head_wise") == 1;
            JSONArray heads = month.getJSONArray("heads");
            for (int j = 0; j < heads.length(); j++) {
                Head head = new Head();
                head.id = heads.getJSONObject(j).getInt("id");
                head.name = heads.getJSONObject(j).getString("name");
                head.due = heads.getJSONObject(j).getInt("amount") - allocated(fees, enrolmentId, row.name, head.id);
                row.payable += heads.getJSONObject(j).getInt("amount");
                row.paid += allocated(fees, enrolmentId, row.name, head.id);
                row.heads.add(head);
            }
            JSONArray fines = fees.getJSONArray("fines");
            for (int j = 0; j < fines.length(); j++)
                if (fines.getJSONObject(j).getInt("student_session_id") == enrolmentId && fines.getJSONObject(j).getString("month").equals(row.name))
                    row.fine += fines.getJSONObject(j).getInt("amount");
            int finePaid = allocated(fees, enrolmentId, row.name, 0);
            row.paid += finePaid;
            row.fineDue = row.fine - finePaid;
            rows.add(row);
        }
        return rows;
    }

    /** What receipts have paid towards one head (0: the fine) of a month. */
    private static int allocated(JSONObject fees, int enrolmentId, String month, int headId) throws JSONException {
        int sum = 0;
        JSONArray receipts = fees.getJSONArray("receipts");
        for (int i = 0; i < receipts.length(); i++) {
            JSONArray allocations = receipts.getJSONObject(i).getJSONArray("allocations");
            for (int j = 0; j < allocations.length(); j++) {
                JSONObject a = allocations.getJSONObject(j);
                if (a.getInt("student_session_id") == enrolmentId && a.getString("month").equals(month) && a.getInt("head_id") == headId)
                    sum += a.getInt("amount");
            }
        }
        return sum;
    }

    private static JSONObject allocation(int enrolmentId, String month, int headId, int amount) throws JSONException {
        return new JSONObject().put("student_session_id", enrolmentId).put("month", month).put("head_id", headId).put("amount", amount);
    }

    private static void addReceipt(JSONObject school, JSONObject fees, int enrolmentId, List<JSONObject> allocations) throws JSONException, SchoolServer.Refusal {
        int number = fees.getInt("next_receipt");
        fees.put("next_receipt", number + 1);
        JSONArray list = new JSONArray();
        List<String> months = new ArrayList<>();
        int paid = 0;
        for (JSONObject allocation : allocations) {
            list.put(allocation);
            paid += allocation.getInt("amount");
            if (!months.contains(allocation.getString("month")))
                months.add(allocation.getString("month"));
        }
        JSONObject receipt = new JSONObject().put("receipt_no", "R-" + number).put("student_session_id", enrolmentId)
                .put("submission_date", new SimpleDateFormat(DATE, Locale.ENGLISH).format(new Date()))
                .put("payment_for", String.join(", ", months)).put("paid_amt", paid).put("current_balance", 0)
                .put("allocations", list);
        fees.getJSONArray("receipts").put(receipt);
        int balance = 0;
        for (Row row : monthRows(fees, enrolment(school, enrolmentId)))
            balance += row.due();
        receipt.put("current_balance", balance);
    }

    // ---- lookups ----

    /** Puts the seed of fees-data.json into server.data() under "fees" (again after a reset). */
    private static void load(SchoolServer server) {
        synchronized (server) {
            if (server.data().has("fees"))
                return;
            try {
                server.data().put("fees", SchoolServer.readJson("fees-data.json"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The school's fee state. */
    private static JSONObject fees(SchoolServer server, String schoolCode) throws JSONException, SchoolServer.Refusal {
        load(server);
        JSONObject fees = server.data().getJSONObject("fees").getJSONObject("schools").optJSONObject(schoolCode.toLowerCase(Locale.ROOT));
        if (fees == null)
            throw new SchoolServer.Refusal("Fees are not configured for this school.");
        return fees;
    }

    private static JSONObject plan(JSONObject fees, int sessionId) throws JSONException {
        JSONArray plans = fees.getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++)
            if (plans.getJSONObject(i).getInt("session_id") == sessionId)
                return plans.getJSONObject(i);
        return null;
    }

    private static boolean hasMonth(JSONObject plan, String month) throws JSONException {
        JSONArray months = plan.getJSONArray("months");
        for (int i = 0; i < months.length(); i++)
            if (months.getJSONObject(i).getString("name").equals(month))
                return true;
        return false;
    }

    private static Row find(List<Row> rows, String name) {
        for (Row row : rows)
            if (row.name.equals(name))
                return row;
        return null;
    }

    private static JSONObject enrolment(JSONObject school, int enrolmentId) throws JSONException, SchoolServer.Refusal {
        return found(school, enrolmentId)[1];
    }

    private static JSONObject studentOf(JSONObject school, int enrolmentId) throws JSONException, SchoolServer.Refusal {
        return found(school, enrolmentId)[0];
    }

    private static JSONObject[] found(JSONObject school, int enrolmentId) throws JSONException, SchoolServer.Refusal {
        JSONObject[] found = SchoolServer.enrolment(school, enrolmentId);
        if (found == null)
            throw new SchoolServer.Refusal("Student not found.");
        return found;
    }

    private static JSONObject latestEnrolment(JSONObject student) throws JSONException {
        JSONArray enrolments = student.getJSONArray("enrolments");
        JSONObject latest = enrolments.getJSONObject(0);
        for (int i = 1; i < enrolments.length(); i++)
            if (enrolments.getJSONObject(i).getInt("session_id") > latest.getInt("session_id"))
                latest = enrolments.getJSONObject(i);
        return latest;
    }

    private static String sessionName(JSONObject school, int sessionId) throws JSONException {
        JSONObject session = SchoolServer.byId(school.getJSONArray("sessions"), sessionId);
        return session == null ? "" : session.getString("name");
    }
}
