/*
 * Binds enquiry records, each a string map from owner.getUsersList(), to rows showing contact,
 * child, class, status, type, address, purpose and an optional schedule date. The status text
 * picks the badge colour, and the type label shows a change icon and acts on taps only when
 * isTypeChange is "1". Taps go back to the EnquiryView owner: follow-up and type taps call
 * setUserImage and showOptions, the SMS icon collects a message in a dialog before calling
 * loadImage, and view/update starts ViewUpdateEnquiry for a result.
 */
package com.zennolix.adapters;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.addenquiry.ViewUpdateEnquiry;
import com.zennolix.customViews.MyTextView;

import app.ui.style.FontCache;
import app.core.utils.ViewUtils;
import app.core.utils.ImageLoader;
import app.enquiry.EnquiryView;

import java.util.HashMap;

public class EnquiryAdapter extends RecyclerView.Adapter<EnquiryAdapter.EnquiryViewHolder> {

    /**
     * Supplies the list, the hosting activity through getHomeScreen, and the handlers for every
     * tap.
     */
    private EnquiryView owner;

    public EnquiryAdapter(EnquiryView owner) {
        this.owner = owner;
    }

    /**
     * Hides the keyboard first, then starts ViewUpdateEnquiry with request code
     * BaseActivity.ACTION_VIEW_UPDATE; getAdapterPosition is read at tap time rather than bind
     * time, so it reflects moves since the row was bound.
     */
    private void openUpdateScreen(HashMap<String, String> item, EnquiryViewHolder holder, View view) {
        ViewUtils.hideKeyboard(view);
        owner.getHomeScreen().startActivityForResult(new Intent(owner.getHomeScreen(), ViewUpdateEnquiry.class)
                .putExtra("enquiry_id", item.get("id"))
                .putExtra("position", holder.getAdapterPosition()), BaseActivity.ACTION_VIEW_UPDATE);
    }

    /**
     * Sets the labels ReadMoreTextView appends to switch between trimmed and full text; the
     * leading space keeps them apart from the body text.
     */
    private void setReadMoreTexts(ReadMoreTextView view) {
        view.setTrimCollapsedText(" Read More");
        view.setTrimExpandedText(" Read Less");
    }

    @Override
    public EnquiryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EnquiryViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.enquiry_items_row, parent, false));
    }

    @Override
    public int getItemCount() {
        return owner.getUsersList().size();
    }

    @Override
    public void onBindViewHolder(EnquiryViewHolder holder, int position) {
        if (owner == null) {
            return;
        }

        // Every value below is read from the map as a string; isTypeChange and enquiry_status are
        // compared with equals, so those two keys must be present in every map.
        final HashMap<String, String> item = owner.getUsersList().get(position);
        holder.name.setText(item.get("name"));
        holder.mobile.setText(item.get("mobile_no"));

        holder.date.setText("Date: " + item.get("date"));
        holder.childName.setText(item.get("child_name"));
        holder.classSection.setText(item.get("class_section"));

        holder.status.setText(item.get("enquiry_status"));
        holder.type.setText(item.get("type"));
        // Puts the change icon at the right end only when isTypeChange is "1"; null for the other
        // sides clears them, so a recycled row that showed the icon loses it.
        holder.type.setCompoundDrawablesWithIntrinsicBounds(null, null,
                item.get("isTypeChange").equals("1") ? ContextCompat.getDrawable(owner.getHomeScreen(), R.drawable.ic_change) : null, null);

        // Anything thrown while setting address, purpose and schedule is caught and ignored, so
        // the status badge and click handlers below are still set for the row.
        try {
            holder.address.setText(item.get("address"));
            holder.purpose.setText(item.get("purpose"));

            setReadMoreTexts(holder.address);
            setReadMoreTexts(holder.purpose);

            // The schedule row shows only for a non-empty value at least four characters long; a
            // three-character value such as "n/a" keeps it hidden.
            if (TextUtils.isEmpty(item.get("schedule_date")) == false && item.get("schedule_date").length() >= 4) {
                holder.scheduleLayout.setVisibility(View.VISIBLE);
                holder.schedule.setText(item.get("schedule_date"));
            } else {
                holder.scheduleLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }

        // Matching ignores case, so "closed" and "CLOSE" both get the orange badge; any status not
        // listed, an empty one included, falls to the last branch.
        if (item.get("enquiry_status").equalsIgnoreCase("Close") || item.get("enquiry_status").equalsIgnoreCase("Closed")) {
            ImageLoader.setBackgroundWithColor(holder.status, R.drawable.round_corner_rectangle, R.color.orange);
        } else if (item.get("enquiry_status").equalsIgnoreCase("Registered")) {
            ImageLoader.setBackgroundWithColor(holder.status, R.drawable.round_corner_rectangle, R.color.leave);
        } else if (item.get("enquiry_status").equalsIgnoreCase("Confirmed") || item.get("enquiry_status").equalsIgnoreCase("Approved")) {
            ImageLoader.setBackgroundWithColor(holder.status, R.drawable.round_corner_rectangle, R.color.present);
        } else if (item.get("enquiry_status").equalsIgnoreCase("Rejected") || item.get("enquiry_status").equalsIgnoreCase("Canceled")) {
            ImageLoader.setBackgroundWithColor(holder.status, R.drawable.round_corner_rectangle, R.color.absent);
        } else {
            ImageLoader.setBackgroundWithColor(holder.status, R.drawable.round_corner_rectangle, R.color.preparatory_leave);
        }

        holder.followupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                owner.setUserImage(holder.followupIcon, item);
            }
        });
        holder.type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is set on every row but acts only when the type may be changed,
                // which matches the icon shown above.
                if (item.get("isTypeChange").equals("1")) {
                    owner.showOptions(holder.type, item.get("id"));
                }
            }
        });
        holder.viewUpdate.setOnClickListener(view -> {
            openUpdateScreen(item, holder, view);
        });
        holder.smsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog can't be dismissed by tapping outside and takes multi-line,
                // sentence-case text with a 0 to 160 character range; onInput is empty because the
                // text is read in onPositive instead.
                new MaterialDialog.Builder(owner.getHomeScreen()).cancelable(false).inputRange(0, 160)
                        .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                        .input(owner.getHomeScreen().getString(R.string.write_msg), "", true, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                            }
                        }).negativeText(R.string.cancel).positiveText(R.string.send)
                        .positiveColor(ContextCompat.getColor(owner.getHomeScreen(), R.color.orange)).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText editText = dialog.getInputEditText();
                        // Empty or whitespace-only messages are dropped; a message that passes is
                        // sent untrimmed, with the enquiry id, to owner.loadImage.
                        if (editText.length() > 0) {
                            if (editText.getText().toString().trim().length() > 0) {
                                owner.loadImage(holder.smsIcon, item.get("id"), editText.getText().toString());
                            }
                        }
                    }
                }).show();
            }
        });
    }

    /**
     * Views are found once per inflated row; the telephone icon and the regular font on purpose
     * and address are set here because they are the same for every item.
     */
    public class EnquiryViewHolder extends RecyclerView.ViewHolder {

        private MyTextView name, mobile, date, status;
        private MyTextView childName, classSection, type, viewUpdate, schedule;
        private ReadMoreTextView purpose, address;
        private LinearLayout scheduleLayout;
        private ImageView smsIcon, followupIcon;

        public EnquiryViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tvName);
            mobile = view.findViewById(R.id.tvMobile);
            mobile.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(view.getContext(), R.drawable.ic_telephone), null);
            date = view.findViewById(R.id.tvDate);
            childName = view.findViewById(R.id.tvChildName);
            classSection = view.findViewById(R.id.tvClassSection);
            status = view.findViewById(R.id.tvStatus);
            purpose = view.findViewById(R.id.tvPurpose);
            address = view.findViewById(R.id.tvAddress);
            type = view.findViewById(R.id.tvType);
            FontCache fontCache = FontCache.getInstance(view.getContext());
            purpose.setTypeface(fontCache.regularFont);
            address.setTypeface(fontCache.regularFont);

            smsIcon = view.findViewById(R.id.ivSms);
            followupIcon = view.findViewById(R.id.ivFollowup);
            schedule = view.findViewById(R.id.tvSchedule);
            scheduleLayout = view.findViewById(R.id.llSchedule);
            viewUpdate = view.findViewById(R.id.tvViewUpdate);
        }
    }
}
