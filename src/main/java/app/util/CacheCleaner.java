package app.util;

import com.zennolix.common.ClassSectionRepository;
import com.zennolix.common.SchoolRepository;
import com.zennolix.common.StudentRepository;
import com.zennolix.common.TimeSlotRepository;

/**
 * Drops the per-user lists held in memory, so the next user's lists are parsed afresh.
 */
public class CacheCleaner {

    public static void clear() {
        ClassSectionRepository.clear();
        SchoolRepository.clear();
        StudentRepository.clear();
        TimeSlotRepository.clear();
    }
}
