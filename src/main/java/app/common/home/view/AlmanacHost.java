package app.common.home.view;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.AnnouncementItem;

import java.util.List;

/**
 * Host of AlmanacAdapter: the announcement rows, the home screen the rows open their media from,
 * and the tap on a row.
 */
public interface AlmanacHost {
    List<AnnouncementItem> getAlmanacItems();

    HomeScreen getHomeScreen();

    void onAlmanacItemClick(AnnouncementItem item);
}
