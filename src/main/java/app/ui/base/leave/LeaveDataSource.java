package app.ui.base.leave;

import com.zennolix.models.LeaveRecord;

import java.util.List;

/**
 * Source of LeaveAdapter's rows.
 */
public interface LeaveDataSource {
    List<LeaveRecord> getLeaves();
}
