package app.ui.attendance.data;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Supplies the month rows of the yearly attendance list.
 */
public interface AttendanceDataProvider {
    LinkedList<HashMap<String, String>> getMonths();
}
