/*
 * Shows notices from the NoticeView's list and linkifies each description so audio, video and PDF
 * links open in the in-app players. Date and time come from createdAt. A pending notice shows its
 * status text in place of the time, and a resend icon when its status is -1. Tapping a row acts
 * only on such failed pending notices: it passes the notice back to the view when the network is
 * up and shows the no-internet message otherwise.
 */
package com.zennolix.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.CEOLogin.create_notification.NoticeView;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Notice;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.pdf.PDFViewer;
import com.zennolix.player.PlayerActivity;
import com.zennolix.player.AudioPlayerDialog;
import com.zennolix.player.AudioPlayer;

import app.core.utils.ViewUtils;
import app.core.utils.MessageUtils;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.NoticeViewHolder> {

    private NoticeView fragment;

    public NoticeAdapter(NoticeView fragment) {
        this.fragment = fragment;
    }

    /**
     * Uses the same handler order as the announcement adapter. The fragment's context is cast to
     * BaseActivity for AudioPlayer.play, so that context has to be one.
     */
    private boolean openLink(TextView view, String url){
        if(AudioPlayer.isSupportedUrl(url)) {
            AudioPlayer.play((BaseActivity) fragment.getContext(), url);
            return true;
        } else if(PlayerActivity.isSupportedVideo(url)){
            PlayerActivity.launchWithPath(fragment.getContext(), url);
            return true;
        } else if(AudioPlayerDialog.isAudioFile(url)){
            new AudioPlayerDialog(fragment.getContext(), url).show();
            return true;
        } else if(PDFViewer.isPdfName(url)){
            PDFViewer.launchWithUrl(fragment.getContext(), url);
            return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(NoticeViewHolder viewHolder, int position) {
        if(fragment == null)
            return;

        final Notice item = fragment.getNotices().get(position);

        // A null or empty description is shown as an empty string.
        viewHolder.descriptionView.setText(TextUtils.isEmpty(item.getDescription()) ? "" : item.getDescription());

        // Mask 15 detects web, email, phone and map links in the description.
        BetterLinkMovementMethod linkFinder = BetterLinkMovementMethod.linkify(15, viewHolder.descriptionView);

        linkFinder.setOnLinkClickListener((v, link) -> {
            return openLink(v, link);
        });

        linkFinder.setOnLinkLongClickListener((v, link) -> {
            return false;
        });

        viewHolder.dateView.setText(ViewUtils.formatDate(item.createdAt));
        viewHolder.timeView.setText(ViewUtils.formatTime(item.createdAt));

        // Hidden at the start of every bind so a recycled holder does not keep the icon from an
        // earlier failed row.
        viewHolder.resendView.setVisibility(View.GONE);
        if(item.pending){
            // Notices written here show their sending state in place of the time derived from createdAt.
            viewHolder.timeView.setText(item.statusText);

            if(item.status == -1)
                viewHolder.resendView.setVisibility(View.VISIBLE);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns off clicks on the row for 100 ms so that quick repeated taps do not
                // trigger the action twice. The checks below still run for this tap.
                v.setClickable(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 100);
                // Only a pending notice with status -1, the case that shows the resend icon, goes
                // on.
                if(!item.pending || item.status != -1)
                    return;

                // Connectivity is checked first; with no network only the message is shown.
                if (NetworkUtils.isConnected(fragment.getContext())) {
                    fragment.showNotice(item);
                } else
                    MessageUtils.showMessage(fragment.getContext(), R.string.internet);
            }
        });
    }

    @Override
    public NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mnotice_item_row, parent, false);
        NoticeViewHolder rcv = new NoticeViewHolder(view);
        return rcv;
    }

    @Override
    public int getItemCount() {
        if (fragment == null)
            return 0;

        return fragment.getNotices().size();
    }

    protected static class NoticeViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView descriptionView, timeView, dateView;

        protected ImageView resendView;

        public NoticeViewHolder(View view) {
            super(view);

            descriptionView = (MyTextView) view.findViewById(R.id.description);
            dateView = (MyTextView) view.findViewById(R.id.tvDate);
            timeView = (MyTextView) view.findViewById(R.id.tvTime);
            resendView = (ImageView) view.findViewById(R.id.ivResend);
            // Tinted once when the holder is created, since the icon is the same for every row.
            resendView.setImageDrawable(ViewUtils.getTintedDrawable(view.getContext(), R.drawable.reset_icon, R.color.orange));
        }
    }
}
