/*
 * Implemented by EnquiryFragment, which hands itself to its controller and adapter. It gives them
 * the screen's views, the shared row list and adapter, visibility setters, and image and option
 * requests.
 */
package app.enquiry;

import android.view.View;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.EnquiryAdapter;
import com.zennolix.customViews.MyTextView;

import java.util.ArrayList;
import java.util.HashMap;

public interface EnquiryView {
    SwipeRefreshLayout getSwipeRefreshLayout();

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE for the progress bar, as
     * setNoRecordVisibility does for the empty view.
     */
    void setProgressVisibility(int i);

    HomeScreen getHomeScreen();

    void loadImage(ImageView ivUser, String fileName, String folderName);

    ArrayList<HashMap<String,String>> getUsersList();

    void showOptions(MyTextView v, String tag);

    View getRootView();

    void setUserImage(ImageView ivUser, HashMap<String,String> map);

    void setNoRecordVisibility(int show);

    EnquiryAdapter getAdapter();
}
