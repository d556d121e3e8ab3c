/*
 * Renders a chat-like feedback thread whose items, session and paging state all come from the
 * FeedbackView2 passed in, so the adapter keeps no list of its own. Each row is drawn as incoming
 * or outgoing by comparing the item's user id with the session user. Incoming bubbles sit left
 * with sender, role and possibly avatar; outgoing ones align right, read "You" and show paper and
 * recipient details. Tapping a bubble opens its single attachment, while the avatar and reply icon
 * hand the item back to the fragment. Because holders are recycled, each bind resets visibility,
 * alignment, background and padding in both cases.
 */
package com.zennolix.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.activities.feedback.FeedbackView2;
import com.zennolix.activities.show_images.ShowAttachments;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.FeedbackData;
import com.zennolix.models.LogMedia;

import app.core.utils.ImageLoader;

import java.util.ArrayList;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder> {

    /**
     * Supplies the items, the session and the hasMore flag; when it is null the adapter reports no
     * rows and binds nothing.
     */
    private FeedbackView2 feedbackFragment;

    public FeedbackAdapter(FeedbackView2 feedbackFragment) {
        this.feedbackFragment = feedbackFragment;
    }

    /**
     * Does nothing when the item has no media. Otherwise it dims the bubble and blocks its clicks
     * for 150 ms so a quick second tap does not launch the viewer twice. The one media item is
     * then wrapped in a list for the "images" extra. The fragment's context must be an Activity,
     * since it is cast to one to start the viewer for a result.
     */
    private void openAttachment(FeedbackData data, final FeedbackViewHolder holder, View view) {

        if(data.media == null) {
            return;
        }

        holder.bubble.setClickable(false);
        holder.bubble.setAlpha((float) 0.5);
        holder.bubble.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.bubble.setClickable(true);
                holder.bubble.setAlpha((float) 1.0);
            }
        }, 150);

        ArrayList<LogMedia> images = new ArrayList<>();
        images.add(data.media);

        ((Activity) feedbackFragment.getContext()).startActivityForResult(new Intent(feedbackFragment.getContext(),
                ShowAttachments.class).putExtra("images", images)
                .putExtra("is_feedback", true), 10112);
    }

    /**
     * Avatar taps pass the sender's avatar URL and name to the fragment's showToast.
     */
    private void showSenderProfile(FeedbackData data, View view) {
        feedbackFragment.showToast(data.avatarUrl, data.createdBy);
    }

    /**
     * Applies the same 150 ms dim-and-lock guard as openAttachment, but to the tapped reply icon,
     * then hands the item to the fragment's addFeedback.
     */
    private void replyTo(final FeedbackData data, View view) {
        view.setClickable(false);
        view.setAlpha((float) 0.5);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
                view.setAlpha((float) 1.0);
            }
        }, 150);

        feedbackFragment.addFeedback(data);
    }

    @Override
    public int getItemCount() {
        // The count is read straight from the fragment's list, so any change to that list needs a
        // matching notify call on this adapter.
        return feedbackFragment == null ? 0 : feedbackFragment.getFeedbackItems().size();
    }

    @Override
    public void onBindViewHolder(final FeedbackViewHolder holder, int position) {

        if(feedbackFragment == null) {
            return;
        }

        final FeedbackData data = feedbackFragment.getFeedbackItems().get(position);

        // Null or empty descriptions become "" so the span builder and setText always get a
        // string.
        String description = TextUtils.isEmpty(data.description) ? "" : data.description;

        if(data.media != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(description);
            // The newline is added only when there is text, so an attachment-only item starts
            // directly with the icon.
            if(description.length() > 0) {
                builder.append("\n");
            }

            // three spaces are replaced by the attachment icon
            builder.append("   ");
            // Bounds are set to the intrinsic size because an ImageSpan draws its drawable within
            // its bounds, which are empty until set.
            Drawable drawable = ContextCompat.getDrawable(holder.description.getContext(), R.drawable.attachment);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The span covers the last three characters, which are the spaces just appended; for
            // "Hi" the text becomes "Hi\n   " of length 6, so the span covers indexes 3 to 6.
            builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), builder.length() - 3, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // The leading space separates the label from the icon; the label is drawn at 85% of
            // normal size in a fixed color.
            String attachment = " Attachment";
            SpannableString s2 = new SpannableString(attachment);
            s2.setSpan(new RelativeSizeSpan(0.85f), 0, attachment.length(), 0);
            s2.setSpan(new ForegroundColorSpan(Color.parseColor("#64667C")), 0, attachment.length(), 0);
            builder.append(s2);

            holder.description.setText(builder);
        } else {
            holder.description.setText(description);
        }

        holder.date.setText(data.date);
        holder.replyButton.setVisibility(View.GONE);

        if(data.userId != feedbackFragment.getSession().getUserId()) {
            // The student name is appended only when the viewer's role id is not 5, the sender's
            // role id is 5 and a student name exists; createdBy "A" with studentName "B" shows
            // "A\nStudent Name: B".
            holder.createdBy.setText((feedbackFragment.getSession().getRoleId() != 5 && data.roleId == 5 && !TextUtils.isEmpty(data.studentName)) ?
                            data.createdBy + "\nStudent Name: " + data.studentName :
                            data.createdBy
            );

            // While the fragment reports more to load, incoming rows hide the avatar and the reply
            // icon stays hidden; only when hasMore is false is the avatar loaded and reply
            // offered.
            if(feedbackFragment.hasMore()) {
                holder.avatar.setVisibility(View.GONE);
            } else {
                holder.replyButton.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(holder.avatar, data.avatarUrl, 200);
            }

            holder.paper.setVisibility(View.GONE);
            holder.role.setVisibility(View.VISIBLE);
            holder.role.setText(data.role);

            // removeRule exists only from API 17; older versions clear the rule by adding it with
            // 0. Either way, a holder recycled from an outgoing row loses its right alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ((RelativeLayout.LayoutParams) holder.bubble.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                ((RelativeLayout.LayoutParams) holder.bubble.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            }

            holder.bubble.setBackgroundResource(R.drawable.shape_bg_incoming_bubble);

            // Incoming bubbles get 4.2 times the base padding on the left, and outgoing ones get
            // it on the right; with a base of 10 px that side gets 42 px and the others 10 px.
            holder.bubble.setPadding((int)(holder.itemPadding*4.2), holder.itemPadding, holder.itemPadding, holder.itemPadding);

        } else {
            holder.createdBy.setText("You");
            holder.avatar.setVisibility(View.GONE);
            holder.role.setVisibility(View.GONE);

            holder.paper.setVisibility(View.VISIBLE);
            // The line combines whichever of paper and recipient is present, and is hidden when
            // neither is.
            if(!TextUtils.isEmpty(data.paper) && !TextUtils.isEmpty(data.sendTo)) {
                holder.paper.setText("Paper: " + data.paper + ", Send To: " + data.sendTo);
            } else if(!TextUtils.isEmpty(data.paper)) {
                holder.paper.setText("Paper: " + data.paper);
            } else if(!TextUtils.isEmpty(data.sendTo)) {
                holder.paper.setText("Send To: " + data.sendTo);
            } else {
                holder.paper.setVisibility(View.GONE);
            }

            ((RelativeLayout.LayoutParams) holder.bubble.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            // The rule added just above uses -1, RelativeLayout's value for true, to pin outgoing
            // bubbles to the right edge.
            holder.bubble.setBackgroundResource(R.drawable.shape_bg_outgoing_bubble);
            holder.bubble.setPadding(holder.itemPadding, holder.itemPadding, (int)(holder.itemPadding*4.2), holder.itemPadding);
        }

        // Listeners are reassigned on each bind so a recycled holder acts on its current item, not
        // on an earlier one.
        holder.bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAttachment(data, holder, view);
            }
        });

        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSenderProfile(data, view);
            }
        });

        holder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replyTo(data, view);
            }
        });

    }

    @Override
    public FeedbackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View transactionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mschool_feedback_row, parent, false);
        return new FeedbackViewHolder(transactionView);
    }

    protected static class FeedbackViewHolder extends RecyclerView.ViewHolder {

        private MyTextView description, createdBy, date, paper, role;
        private int itemPadding;
        private RelativeLayout bubble;
        private ImageView avatar, replyButton;

        public FeedbackViewHolder(View view) {
            super(view);
            // itemPadding is the base unit for the asymmetric bubble padding applied in
            // onBindViewHolder.
            itemPadding = view.getResources().getDimensionPixelSize(R.dimen.size_5);
            description = (MyTextView) view.findViewById(R.id.description);
            date = (MyTextView) view.findViewById(R.id.tvDate);
            role = (MyTextView) view.findViewById(R.id.tvRole);
            createdBy = (MyTextView) view.findViewById(R.id.tvCreatedBy);
            paper = (MyTextView) view.findViewById(R.id.tvPaper);
            bubble = (RelativeLayout) view.findViewById(R.id.rlComment);
            avatar = (ImageView) view.findViewById(R.id.ivAvatar);
            replyButton = (ImageView) view.findViewById(R.id.ivReply);

            ViewGroup.LayoutParams rlParams = bubble.getLayoutParams();
            // The bubble width is set once per holder to 70% of the screen width; a 1080 px wide
            // screen gives 756 px.
            rlParams.width = (int) (view.getResources().getDisplayMetrics().widthPixels * 0.7);
        }
    }
}
