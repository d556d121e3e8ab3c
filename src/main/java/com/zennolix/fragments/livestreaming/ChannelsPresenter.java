/*
 * Fetches the live-streaming channel list for a LiveStreamingView and fills that view's own list
 * in place. It never holds channels of its own. loadChannels first checks the network and then
 * starts an ApiRequest. Its callback parses the JSON reply into StreamChannel objects and tells
 * the view whether to show them or a message. detachView clears the shared view reference, so a
 * reply that arrives after the fragment's view is gone does nothing.
 */
package com.zennolix.fragments.livestreaming;

import com.zennolix.R;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.core.utils.MessageUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelsPresenter
{
    private LiveStreamingView view;

    public ChannelsPresenter(LiveStreamingView view)
    {
        this.view = view;
    }

    public void loadChannels()
    {
        // Returns quietly when called after detachView.
        if (view == null)
            return;

        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen()))
        {
            MessageUtils.showMessage(view.getRootView(), R.string.internet);
            return;
        }

        ApiRequest.getChannels(view.getHomeScreen(), new ApiRequest.ApiRequestListener()
        {
            @Override
            public void result(boolean success, Object result)
            {
                // The request completes later, so the view may have been detached in the meantime.
                if (view == null)
                {
                    return;
                }
                view.hideProgress();
                if (success)
                {
                    try
                    {
                        JSONObject object = new JSONObject((String) result);
                        if (object.getBoolean("success"))
                        {
                            // Cleared in place because the fragment's field is this same list
                            // object, so a reload replaces the channels rather than appending to
                            // them. If a row is missing a key, the exception leaves only the rows
                            // added so far.
                            view.getChannels().clear();
                            JSONArray results = object.getJSONArray("result");
                            for (int i = 0; i < results.length(); i++)
                            {
                                JSONObject row = results.getJSONObject(i);

                                StreamChannel channel = new StreamChannel();
                                channel.apiUrl = row.getString("api_url");
                                channel.title = row.getString("title");
                                channel.plan = row.getString("plan");
                                // The server sends whole minutes and playback counts milliseconds:
                                // a time_left of 5 becomes 300000.
                                channel.timeLeft = TimeUnit.MINUTES.toMillis(row.getInt("time_left"));

                                view.getChannels().add(channel);
                            }
                            if (view.getChannels().size() > 0)
                            {
                                view.showChannels();
                            }
                            else
                            {
                                view.showMessage(view.getHomeScreen().getString(R.string.channel_details_not_available));
                            }
                        }
                        else
                        {
                            view.showMessage(object.getString("message"));
                        }
                        // Each parsed reply ends here, so the error message below appears only for
                        // a failed request or a reply that could not be parsed.
                        return;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
            }
        });
    }

    public void detachView()
    {
        this.view = null;
    }
}
