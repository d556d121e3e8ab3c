/*
 * Lists ChatUser rows for one of two screens, chosen by the constructor. The FeedbackView mode
 * shows a date, an unread marker and either role or student details, and a tap opens a reply. The
 * ChatUserView mode shows name and student details, and a tap adds the user to the chat. Only one
 * of the two references is set, and every method checks feedbackUsersFragment first before falling
 * back to feedbackChatFragment. Tapping an avatar in either mode opens a picture dialog, and at
 * most one such dialog is kept showing.
 */
package com.zennolix.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.activities.feedback.ChatUserView;
import com.zennolix.activities.feedback.FeedbackView;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ChatUser;

import app.ui.style.FontCache;
import app.core.utils.ImageLoader;
import app.core.utils.ViewUtils;

public class ChatUserAdapter extends RecyclerView.Adapter<ChatUserAdapter.ChatUserViewHolder> {
    /**
     * Set only by the FeedbackView constructor; being non-null selects feedback-list mode
     * everywhere in the adapter.
     */
    private FeedbackView feedbackUsersFragment;
    private ChatUserView feedbackChatFragment;
    /**
     * The last picture dialog opened, kept so the next one can replace it.
     */
    private Dialog dialog;

    public ChatUserAdapter(FeedbackView feedbackUsersFragment) {
        this.feedbackUsersFragment = feedbackUsersFragment;
    }

    public ChatUserAdapter(ChatUserView feedbackChatFragment) {
        this.feedbackChatFragment = feedbackChatFragment;
    }

    /**
     * The row stays unclickable for 150 ms to absorb a double tap, then the user is handed to
     * openReply.
     */
    private void onUserClick(final ChatUser chatUser, final View v) {
        v.setClickable(false);
        v.postDelayed(() -> v.setClickable(true), 150);

        feedbackUsersFragment.openReply(chatUser);
    }

    /**
     * Same 150 ms lock as onUserClick, used in chat-picker mode to add the user.
     */
    private void onChatUserClick(final ChatUser chatUser, final View v) {
        v.setClickable(false);
        v.postDelayed(() -> v.setClickable(true), 150);

        feedbackChatFragment.addChatUser(chatUser);
    }

    private void onAvatarClick(final ChatUser chatUser, final View v) {
        showUserDialog(chatUser.avatar, chatUser.name);
    }

    @Override
    public int getItemCount() {
        if (feedbackUsersFragment != null) {
            return feedbackUsersFragment.getUsersList().size();
        }
        // Reached only when feedbackUsersFragment is null, so the chat-picker list supplies the
        // count.
        return feedbackChatFragment.getUserList().size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ChatUserViewHolder holder, int position) {
        ChatUser chatUser;
        if (feedbackUsersFragment != null) {
            chatUser = feedbackUsersFragment.getUsersList().get(position);
            ImageLoader.load(holder.avatarImage, chatUser.avatar, 150);

            holder.dateText.setText(chatUser.date);

            // Unread: bold name followed by a dot
            if (chatUser.readStatus == 0) {
                // Five spaces are appended and the last three are covered by the dot image,
                // leaving a two-space gap after the name. The drawable needs its bounds set to its
                // intrinsic size; with no bounds, the span would take zero width.
                SpannableStringBuilder builder = new SpannableStringBuilder(chatUser.name);
                builder.append("     ");
                Drawable unreadDrawable = ContextCompat.getDrawable(feedbackUsersFragment.getContext(), R.drawable.unread_circle);
                unreadDrawable.setBounds(0, 0, unreadDrawable.getIntrinsicWidth(), unreadDrawable.getIntrinsicHeight());
                builder.setSpan(new ImageSpan(unreadDrawable, ImageSpan.ALIGN_BASELINE), builder.length() - 3, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.nameText.setText(builder);
                holder.nameText.setTypeface(FontCache.getInstance(feedbackUsersFragment.getContext()).boldFont);
            } else {
                // The regular font is set explicitly because a recycled holder may still carry the
                // bold font from an unread row.
                holder.nameText.setTypeface(FontCache.getInstance(feedbackUsersFragment.getContext()).regularFont);
                holder.nameText.setText(chatUser.name);
            }

            // Users with roleId 5 show the student name in place of a role, followed by " - " and
            // studentDetail unless that is empty or "null".
            if (chatUser.roleId == 5) {
                holder.roleText.setVisibility(View.GONE);
                holder.studentText.setVisibility(View.VISIBLE);
                holder.studentText.setText((TextUtils.isEmpty(chatUser.studentDetail) || chatUser.studentDetail.equalsIgnoreCase("null")) ? chatUser.studentName : (chatUser.studentName + " - " + chatUser.studentDetail));
            } else {
                holder.roleText.setVisibility(View.VISIBLE);
                holder.roleText.setText(chatUser.roleName);
                holder.studentText.setVisibility(View.GONE);
            }


            holder.itemView.setOnClickListener(v -> onUserClick(chatUser, v));

            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserDialog(chatUser.avatar, chatUser.name);
                }
            });

        } else {
            //feedbackChatFragment
            chatUser = feedbackChatFragment.getUserList().get(position);
            ImageLoader.load(holder.avatarImage, chatUser.avatar, 150);

            // The date is hidden in chat mode; an adapter keeps one mode, so its holders never
            // need it shown again.
            holder.dateText.setVisibility(View.GONE);

            holder.nameText.setTypeface(FontCache.getInstance(feedbackChatFragment.getContext()).regularFont);
            holder.nameText.setText(chatUser.name);

            holder.roleText.setVisibility(View.GONE);
            holder.studentText.setVisibility(View.VISIBLE);
            holder.studentText.setText((TextUtils.isEmpty(chatUser.studentDetail) || chatUser.studentDetail.equalsIgnoreCase("null")) ? chatUser.studentName : (chatUser.studentName + " - " + chatUser.studentDetail));

            holder.itemView.setOnClickListener(v -> onChatUserClick(chatUser, v));
            holder.avatarImage.setOnClickListener(v -> onAvatarClick(chatUser, v));
        }
    }

    @NonNull
    @Override
    public ChatUserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View parentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mchat_user_list_item, parent, false);
        return new ChatUserViewHolder(parentView);
    }

    protected static class ChatUserViewHolder extends RecyclerView.ViewHolder {
        private MyTextView nameText;
        private MyTextView roleText;
        private MyTextView studentText;
        private MyTextView dateText;
        private ImageView avatarImage;

        public ChatUserViewHolder(View rowView) {
            super(rowView);
            nameText = rowView.findViewById(R.id.tvName);
            roleText = rowView.findViewById(R.id.tvRole);
            studentText = rowView.findViewById(R.id.tvStudent);
            dateText = rowView.findViewById(R.id.tvDate);
            avatarImage = rowView.findViewById(R.id.ivAvatar);
        }
    }

    /**
     * Dismisses any picture dialog still showing before opening the new one, using the context of
     * whichever fragment is set.
     */
    public void showUserDialog(String imageUrl, String name) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Context context = this.feedbackUsersFragment != null ? this.feedbackUsersFragment.getContext() : this.feedbackChatFragment.getContext();
        dialog = ViewUtils.showDialog(context, imageUrl, name);
    }
}
