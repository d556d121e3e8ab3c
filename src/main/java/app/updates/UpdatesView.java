/*
 * Declares what UpdatesPresenter and the adapter need from the screen: its widgets, the shared
 * sections list, the id to load, update mode, and the edit and photo dialogs.
 */
package app.updates;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.StudentKeyValue;

import java.util.ArrayList;

public interface UpdatesView {

  void setUpdateMode(boolean isUpdate);

  void showProfileDialog(String photoUrl, ImageView imgSource);

  void openEditDialog(ArrayList<StudentKeyValue> fields, int position);

  /**
   * Returns the id sent with the student-list request.
   */
  int getDisplayCount();

  /**
   * The presenter clears and refills this list in place.
   */
  ArrayList<ArrayList<StudentKeyValue>> getSections();

  HomeScreen getHomeScreen();

  RecyclerView getRecyclerView();

  View getRootView();

  SwipeRefreshLayout getSwipeRefreshLayout();

  void showPhotoOptions();

  void setNoRecordVisibility(int visibility);
}
