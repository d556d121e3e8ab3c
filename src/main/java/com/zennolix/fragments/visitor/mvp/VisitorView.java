/*
 * Lists what the screen gives VisitorPresenter: the host activity and root view for messages, the
 * refresh and progress widgets, the two visitor lists the presenter fills in place, and the
 * adapter refresh call.
 */
package com.zennolix.fragments.visitor.mvp;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.fragments.visitor.VisitorActionListener;
import com.zennolix.models.Visitor;

import java.util.ArrayList;

/*This is view of MVP Architectural pattern
 *This class is api for displaying visitor UI */
public interface VisitorView {

    HomeScreen getHomeScreen();

    View getRootView();

    void setNoRecordVisibility(int isVisible);

    void setProgressVisibility(int isVisible);

    SwipeRefreshLayout getSwipeRefreshLayout();

    ArrayList<Visitor> getVisitors();

    ArrayList<Visitor> getOtpVisitors();

    void notityChangedAdapter();

    void showVerifyDialog(View view, Visitor visitor, VisitorActionListener visitorActionListener);
}
