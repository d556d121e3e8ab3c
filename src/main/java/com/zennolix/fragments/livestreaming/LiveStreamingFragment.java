/*
 * Fragment showing the live-streaming channels that ChannelsPresenter loads into this fragment's
 * own list. The user picks a channel from a bottom sheet. Play starts a countdown that spends the
 * channel's remaining time in milliseconds. Expand opens FullViewStreaming with the channel and
 * stops local playback. The channel returned from that activity replaces the list entry and
 * playback resumes. The lifecycle callbacks reset the player and detach the presenter, so no timer
 * or keep-screen-on flag outlives the screen.
 */
package com.zennolix.fragments.livestreaming;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.customViews.MyTextView;

import app.ui.base.BaseFragment;
import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;

import java.util.ArrayList;

public class LiveStreamingFragment extends BaseFragment implements LiveStreamingView
{
    private View rootView;
    private ProgressBar progressBar;
    private LinearLayout emptyLayout;
    private MyTextView noRecordText;

    private ChannelsPresenter presenter;
    /**
     * The presenter clears and refills this exact list through getChannels, so it must stay the
     * same object.
     */
    private ArrayList<StreamChannel> channels = new ArrayList<>();
    private BottomSheetDialog bottomSheet;

    private ImageView playButton;
    private ImageView expandButton;
    /**
     * Index into channels of the channel shown and played. A reload keeps it unless the list
     * becomes too short for it, in which case it goes back to the first channel.
     */
    private int selectedIndex = 0;
    private MyTextView filterText;
    private SurfaceView surfaceView;
    /**
     * At most one timer runs, because each start or reset cancels the previous one.
     */
    private CountDownTimer countDownTimer;

    /**
     * Stops the countdown and clears keep-screen-on, then restores the idle button state with play
     * shown and expand hidden. The view calls sit in a try, so a missing activity or unbound
     * buttons only log a stack trace.
     */
    private void resetPlayer()
    {
        if (countDownTimer != null)
            countDownTimer.cancel();
        try
        {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playButton.setVisibility(View.VISIBLE);
            expandButton.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void startTimer(final StreamChannel channel)
    {
        if (countDownTimer != null)
            countDownTimer.cancel();

        // Counts down from the channel's remaining milliseconds in one-second ticks.
        countDownTimer = new CountDownTimer(channel.timeLeft, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                if (isRemoving())
                    return;

                // Spends the quota on the shared channel object, so the list, the full view and
                // the next refresh all see it. Starting at 120000, three ticks leave 117000. The
                // value is floored at 0.
                channel.timeLeft = Math.max(0L, channel.timeLeft - 1000L);
            }

            @Override
            public void onFinish()
            {
                resetPlayer();
                channel.timeLeft = 0;
                // Once the quota runs out, the list is fetched again so the server's remaining
                // time replaces the local count.
                presenter.loadChannels();
            }
        }.start();
    }

    /**
     * Starts playback of the selected channel when its URL has at least 5 characters and more than
     * 1 ms is left. Otherwise it shows a message.
     */
    private void refreshChannel()
    {
        if (channels.size() > selectedIndex)
        {
            StreamChannel channel = channels.get(selectedIndex);
            filterText.setText(channel.toString());

            if (TextUtils.isEmpty(channel.apiUrl) || channel.apiUrl.length() < 5)
            {
                MessageUtils.showMessage(rootView, R.string.channel_details_not_available);
            }
            else
            {
                if (channel.timeLeft > 1L)
                {
                    // Runs before the flag is added and the buttons are set, because resetPlayer
                    // clears the flag and hides expand.
                    resetPlayer();

                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    startTimer(channel);
                    expandButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                }
                else
                {
                    MessageUtils.showMessage(rootView, R.string.your_today_limit_exceed);
                }
            }
        }
    }

    private void onPlayClick(View view)
    {
        refreshChannel();
    }

    private void onFilterClick(View view)
    {
        // An empty list has nothing to choose from, so the sheet is not opened.
        if (channels.size() > 0)
            showChannelList();
    }

    private void enableExpand()
    {
        expandButton.setClickable(true);
    }

    private void onExpandClick(View view)
    {
        if (channels.size() > selectedIndex)
        {
            StreamChannel channel = channels.get(selectedIndex);
            if (channel.timeLeft <= 1L)
            {
                MessageUtils.showMessage(rootView, R.string.your_today_limit_exceed);
                return;
            }
            // Guard against double taps while the full view opens
            expandButton.setClickable(false);
            expandButton.postDelayed(this::enableExpand, 200);

            // The channel is parceled into the intent. The copy that comes back arrives in
            // onActivityResult under the same request code.
            getActivity().startActivityForResult(new Intent(mContext, FullViewStreaming.class).putExtra("CHANNEL", channel), BaseActivity.ACTION_REQUEST_FULLVIEW_STREAMING);
            // Stops the countdown here, so only one screen counts time at a time.
            resetPlayer();
        }
    }

    public void showChannelList()
    {
        // Prevents stacking a second sheet on top of one that is already open.
        if (bottomSheet != null && bottomSheet.isShowing())
        {
            return;
        }
        View sheetView = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView list = (ListView) sheetView.findViewById(R.id.mBottomList);
        // ArrayAdapter labels each row with StreamChannel.toString, so a row reads as title(plan).
        list.setAdapter(new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, channels));

        MyTextView cancel_btn = (MyTextView) sheetView.findViewById(R.id.cancel);

        cancel_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (bottomSheet != null && bottomSheet.isShowing())
                    bottomSheet.dismiss();
            }
        });

        list.setOnItemClickListener((adapterView, view, i, l) ->
        {
            if (bottomSheet != null && bottomSheet.isShowing())
                bottomSheet.dismiss();

            // Picking the channel that is already selected only closes the sheet. A different
            // channel goes through the play button's click handler, which calls refreshChannel.
            if (selectedIndex != i)
            {
                selectedIndex = i;
                playButton.performClick();
            }
        });

        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(sheetView);
        bottomSheet.show();
    }

    @Override
    public ArrayList<StreamChannel> getChannels()
    {
        return channels;
    }

    /**
     * Called by the presenter for an empty result or a server message. It reveals the empty layout
     * with that text.
     */
    @Override
    public void showMessage(String message)
    {
        emptyLayout.setVisibility(View.VISIBLE);
        noRecordText.setText(message);
    }

    @Override
    public void hideProgress()
    {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public HomeScreen getHomeScreen()
    {
        return getHomeActivity();
    }

    @Override
    public View getRootView()
    {
        return rootView;
    }

    @Override
    public void showChannels()
    {
        filterText.setVisibility(View.VISIBLE);
        // The presenter calls this only with a non-empty list, so falling back to index 0 is
        // always valid. For example, selectedIndex 3 with two channels becomes 0.
        if (selectedIndex >= channels.size())
            selectedIndex = 0;
        filterText.setText(channels.get(selectedIndex).toString());
        playButton.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The index check covers a reload that shrank the list while the full view was open.
        if (requestCode == BaseActivity.ACTION_REQUEST_FULLVIEW_STREAMING && selectedIndex < channels.size())
        {
            // Stores the channel as returned, with the time FullViewStreaming carried, then tries
            // to resume playback with it.
            channels.set(selectedIndex, (StreamChannel) data.getParcelableExtra("CHANNEL"));
            refreshChannel();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // When the app is not active, only the empty layout is inflated, so the live-stream
        // widgets do not exist.
        if (!UserPreferences.getInstance(mContext).isAppActive())
        {
            return inflater.inflate(R.layout.empty_layout, container, false);
        }
        return inflater.inflate(R.layout.fragment_live_streaming, container, false);
    }

    @Override
    public void onDestroy()
    {
        // presenter is set only in onViewAdded, so a null presenter means the widgets were never
        // bound.
        if (presenter != null)
            resetPlayer();
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        if (presenter != null)
        {
            resetPlayer();
            // Detaching makes a pending channel request ignore its reply.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        resetPlayer();
    }

    @Override
    public void onViewAdded(View view, @Nullable Bundle savedInstanceState)
    {
        // A new presenter is created on each view setup, and the previous one was detached in
        // onDestroyView.
        presenter = new ChannelsPresenter(this);
        rootView = view;
        progressBar = (ProgressBar) view.findViewById(R.id.mLoadingBar);
        emptyLayout = (LinearLayout) view.findViewById(R.id.llEmptyView);
        playButton = (ImageView) view.findViewById(R.id.ivPlay);
        expandButton = (ImageView) view.findViewById(R.id.ivExpand);
        noRecordText = (MyTextView) view.findViewById(R.id.tvNoRecord);
        filterText = (MyTextView) view.findViewById(R.id.tvFilter);
        MyTextView timerText = (MyTextView) view.findViewById(R.id.tvTimer);

        noRecordText.setText(R.string.channel_details_not_available);
        playButton.setOnClickListener(this::onPlayClick);
        filterText.setOnClickListener(this::onFilterClick);
        expandButton.setOnClickListener(this::onExpandClick);

        presenter.loadChannels();

        surfaceView = (SurfaceView) view.findViewById(R.id.surfaceView);
    }
}
