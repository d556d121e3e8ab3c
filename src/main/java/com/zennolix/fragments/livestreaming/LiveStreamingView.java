/*
 * Contract ChannelsPresenter uses to reach the fragment: its shared channel list, messages,
 * progress, host screen and root view.
 */
package com.zennolix.fragments.livestreaming;

import android.view.View;

import com.zennolix.activities.homescreen.HomeScreen;

import java.util.ArrayList;

public interface LiveStreamingView
{
    ArrayList<StreamChannel> getChannels();

    void showMessage(String message);

    void hideProgress();

    HomeScreen getHomeScreen();

    View getRootView();

    void showChannels();
}
