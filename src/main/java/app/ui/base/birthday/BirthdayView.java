package app.ui.base.birthday;

import java.util.HashMap;
import java.util.List;

/**
 * Source of BirthdayAdapter's rows, one string map per birthday.
 */
public interface BirthdayView {
    List<HashMap<String, String>> getBirthdays();
}
