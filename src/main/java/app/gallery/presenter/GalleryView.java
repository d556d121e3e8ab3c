/*
 * Callbacks the gallery presenter uses to drive its screen: progress and refresh indicators, the
 * shared event list and its adapter, the empty state, and opening the image viewer.
 */
package app.gallery.presenter;

import android.view.View;

import com.zennolix.activities.homescreen.HomeScreen;

import java.util.ArrayList;
import java.util.HashMap;

public interface GalleryView {
    void onEventSelected(HashMap<String, String> event);

    void hideProgress();

    void showRefreshing();

    void hideRefreshing();

    HomeScreen getHomeScreen();

    View getRootView();

    void notifyAdapter();

    void openGallery(ArrayList<HashMap<String, String>> galleryList);

    void showProgress();

    void setNoRecordVisibility(int visibility);

    ArrayList<HashMap<String, String>> getGalleryList();
}
