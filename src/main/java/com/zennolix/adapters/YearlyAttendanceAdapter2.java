/*
 * Shows attendance rows from the YearlyAttendanceFragment's data list of string maps, in one of
 * two shapes chosen by fragment.getListMode(). In mode 2 a row is a student with avatar, name,
 * tappable phone number, time and status letter, and tapping the name area opens the avatar
 * full-size. In any other mode a row is a class section with present, absent, leave and half-leave
 * counts. The mode also sets column weights when holders are created, so holders made under one
 * mode keep that mode's widths.
 */
package com.zennolix.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.text.util.LinkifyCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.principal.impli.YearlyAttendanceFragment;

import app.core.utils.ImageLoader;

import java.util.HashMap;
import java.util.Random;

public class YearlyAttendanceAdapter2 extends RecyclerView.Adapter<YearlyAttendanceAdapter2.YearlyAttendanceViewHolder> {

    private YearlyAttendanceFragment fragment;

    public YearlyAttendanceAdapter2(YearlyAttendanceFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A new Random per call gives each bind an opaque colour with each RGB channel in 0..255. The
     * list has one entry, for the enabled state.
     */
    private void applyRandomTint(YearlyAttendanceViewHolder viewHolder) {
        Random random = new Random();
        int color = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
        viewHolder.indicatorView.setSupportBackgroundTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_enabled}},
                new int[]{color}
        ));
    }

    @Override
    public void onBindViewHolder(YearlyAttendanceViewHolder viewHolder, int position) {
        if(fragment == null)
            return;

        final HashMap<String, String> item = fragment.getDataList().get(position);

        // Mode 2 lists individual students instead of class totals
        if(fragment.getListMode() == 2){
            viewHolder.halfLeaveView.setVisibility(View.GONE);

            // Missing name parts are joined as the text "null".
            final String name = item.get("first_name") + " " + item.get("last_name");

            ImageLoader.loadImage(viewHolder.avatarView, item.get("avatar"));

            viewHolder.monthView.setText(name);

            viewHolder.presentView.setText(item.get("mobile_no"));

            // A missing time, or the literal string "null", is shown as empty.
            viewHolder.leaveView.setText(TextUtils.isEmpty(item.get("time")) || item.get("time").equalsIgnoreCase("null") ? "" : item.get("time"));

            // The time column may wrap to at most three lines.
            viewHolder.leaveView.setMaxLines(3);

            // A status of "A", in any case, gets the absent colour; every other status is dark
            // gray. For example, "a" is shown in the absent colour and "P" in gray.
            if(item.get("attendance_status").equalsIgnoreCase("A"))
                viewHolder.absentView.setTextColor(ContextCompat.getColor(viewHolder.absentView.getContext(), R.color.absent));
            else
                viewHolder.absentView.setTextColor(ContextCompat.getColor(viewHolder.absentView.getContext(), R.color.dark_gray));
            viewHolder.absentView.setText(item.get("attendance_status"));

            viewHolder.presentView.setLinkTextColor(Color.BLUE);

            // Turns phone numbers in the mobile column into tel: links, drawn in blue.
            LinkifyCompat.addLinks(viewHolder.presentView, Linkify.PHONE_NUMBERS);

            viewHolder.monthLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dims the row and turns off clicks for 150 ms as a tap debounce with visible
                    // feedback.
                    v.setClickable(false);
                    v.setAlpha(0.5f);
                    v.postDelayed(() -> {
                        v.setAlpha(1f);
                        v.setClickable(true);
                    }, 150);

                    // Only avatar values that contain "http" open full-size; the last argument to
                    // showFullImage is false.
                    if(!TextUtils.isEmpty(item.get("avatar")) && item.get("avatar").contains("http")) {
                        fragment.getHomeScreen().showFullImage(item.get("avatar"), name, false);
                    }
                }
            });
        } else {
            // Class mode: the row name is class plus section, and the counts are shown as stored.
            viewHolder.monthView.setText(item.get("class_name") + " " + item.get("section_name"));
            viewHolder.presentView.setText(item.get("p_count"));
            viewHolder.absentView.setText(item.get("a_count"));
            viewHolder.leaveView.setText(item.get("l_count"));
            viewHolder.halfLeaveView.setText(item.get("hl_count"));
        }

        // Runs on every bind, so a row gets a new colour each time it is re-bound.
        applyRandomTint(viewHolder);
    }

    @Override
    public YearlyAttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.yearly_attendance_items_row, parent, false);
        YearlyAttendanceViewHolder rcv = new YearlyAttendanceViewHolder(view);
        return rcv;
    }

    @Override
    public int getItemCount() {
        if(fragment == null)
            return 0;

        return fragment.getDataList().size();
    }

    /**
     * An inner (non-static) class, because its constructor reads fragment.getListMode().
     */
    protected class YearlyAttendanceViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView monthView, presentView, absentView, leaveView, halfLeaveView, indicatorView;

        protected LinearLayout monthLayout;

        protected View rootView;

        protected ImageView avatarView;

        public YearlyAttendanceViewHolder(View view) {
            super(view);
            rootView = view;
            monthView = (MyTextView) view.findViewById(R.id.month);
            presentView = (MyTextView) view.findViewById(R.id.present);
            absentView = (MyTextView) view.findViewById(R.id.absent);
            leaveView = (MyTextView) view.findViewById(R.id.leave);
            halfLeaveView = (MyTextView) view.findViewById(R.id.hleave);
            indicatorView = (MyTextView) view.findViewById(R.id.indicator);
            monthLayout = (LinearLayout) view.findViewById(R.id.llMonth);
            avatarView = (ImageView) view.findViewById(R.id.ivAvatar);

            // Outside mode 2 the name column takes weight 0.8. Mode 2 shows the avatar, widens the
            // name to 0.9, and sets present to 1.1 and absent and leave to 1.25.
            if(fragment.getListMode() != 2) {
                ((LinearLayout.LayoutParams) monthLayout.getLayoutParams()).weight = 0.8f;
            } else{
                avatarView.setVisibility(View.VISIBLE);

                ((LinearLayout.LayoutParams) monthLayout.getLayoutParams()).weight = 0.9f;
                ((LinearLayout.LayoutParams) presentView.getLayoutParams()).weight = 1.1f;
                ((LinearLayout.LayoutParams) absentView.getLayoutParams()).weight = 1.25f;
                ((LinearLayout.LayoutParams) leaveView.getLayoutParams()).weight = 1.25f;
            }
        }
    }
}
