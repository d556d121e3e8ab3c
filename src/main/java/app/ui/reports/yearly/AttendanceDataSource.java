package app.ui.reports.yearly;

import java.util.HashMap;
import java.util.List;

/**
 * Supplies the rows of the yearly report list, one string map per row.
 */
public interface AttendanceDataSource {
    List<HashMap<String, String>> getDataList();
}
