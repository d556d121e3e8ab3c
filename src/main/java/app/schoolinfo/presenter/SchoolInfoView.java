/*
 * Contract the presenter uses to reach the fragment: its views, host activity, shared image list
 * and pager rebuild.
 */
package app.schoolinfo.presenter;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zennolix.activities.homescreen.HomeScreen;

import java.util.ArrayList;

public interface SchoolInfoView
{
    void setDescription(String description);

    HomeScreen getHomeScreen();

    View getRootView();

    ArrayList<String> getImages();

    void setAdapter();

    ViewPager getViewPager();
}
