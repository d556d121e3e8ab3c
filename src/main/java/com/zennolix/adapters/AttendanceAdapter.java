/*
 * Binds attendance records into RecyclerView rows. The records come either from the adapter's own
 * list (standalone) or from the students list of a TeacherAttendanceView. Each bind fills the name
 * (with an optional smaller grey subtitle), the roll and registration numbers and the photo. It
 * then shows either a coloured status label, when the record has one of six set statuses, or a
 * check icon chosen from the record's attendance code. While the status is NONE, row taps cycle
 * the attendance code, and the option icon opens a LeaveTypeClickListener popup that marks leave
 * through LeaveTypeMenuListener. After each change the row is re-bound and, outside standalone
 * mode, the view's attendance count is refreshed.
 */
package com.zennolix.adapters;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.activities.taking_attendace.TeacherAttendanceView;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.AttendanceStatus;
import com.zennolix.models.AttendanceRecord;

import app.core.utils.ImageLoader;
import app.core.utils.MessageUtils;

import java.util.ArrayList;

public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.AttendanceViewHolder> {

    /**
     * Source of rows when standalone is false; if it is null the adapter reports zero items and
     * skips binding.
     */
    TeacherAttendanceView attendanceView;
    /**
     * Rows used only in standalone mode; getItemCount reads its size directly, so it must be set
     * in that mode.
     */
    private ArrayList<AttendanceRecord> records;
    /**
     * Picks the data source and also decides whether changes are reported back to attendanceView.
     */
    boolean standalone;

    /**
     * View mode: rows are read from the view's student list on every bind and count, and records
     * stays null.
     */
    public AttendanceAdapter(TeacherAttendanceView view) {
        attendanceView = view;
        standalone = false;
    }


    /**
     * Standalone mode: rows come from the given list and attendanceView stays null.
     */
    public AttendanceAdapter(ArrayList<AttendanceRecord> records, boolean standAlone) {

        this.records = records;
        standalone = standAlone;

    }


    @Override
    public void onBindViewHolder(final AttendanceViewHolder holder, final int position) {
        // A missing view leaves the recycled holder untouched; getItemCount already returns 0 in
        // that case.
        if (!standalone) {
            if (attendanceView == null) {
                return;
            }
        }


        final AttendanceRecord record = standalone ? this.records.get(position) : attendanceView.getStudents().get(position);

        // The subtitle goes on a second line only if it has more than one character after trimming
        // and is not the literal text "null"; for example " A " trims to one character and shows
        // the name alone.
        if (record.getSubtitle().length() > 1 && !record.getSubtitle().equalsIgnoreCase("null") && record.getSubtitle().trim().length() > 1) {

            SpannableStringBuilder builder = new SpannableStringBuilder(record.getName());
            builder.append("\n");
            SpannableString spannableString = new SpannableString(record.getSubtitle());
            // The subtitle is drawn at 80% of the name's size in a muted grey, spanning its whole
            // length before it is appended.
            spannableString.setSpan(new RelativeSizeSpan(.8f), 0, spannableString.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#64667C")), 0, spannableString.length(), 0);
            builder.append(spannableString);
            holder.nameView.setText(builder);
        } else {
            holder.nameView.setText(record.getName());
        }


        // An empty or "null" roll number still shows the bare label, and the registration number
        // below is handled the same way.
        if (TextUtils.isEmpty(record.getRollNo()) || record.getRollNo().equalsIgnoreCase("null")) {
            holder.rollView.setText("Roll No. ");
        } else {
            holder.rollView.setText("Roll No. " + record.getRollNo());
        }

        if (TextUtils.isEmpty(record.regNo) || record.regNo.equalsIgnoreCase("null")) {
            holder.regView.setText("Reg No. ");
        } else {
            holder.regView.setText("Reg No. " + record.regNo);
        }
        ImageLoader.loadImage(holder.photoView, record.getPhoto());
        // colorResId receives the resolved colour value from ContextCompat.getColor, not a
        // resource id; valid records whether any status branch matched.
        int colorResId = 0;
        boolean valid = false;
        // Six statuses map to a label colour; any other status, such as NONE, leaves valid false.
        if (record.getStatus() == AttendanceStatus.ABSENT) {
            colorResId = ContextCompat.getColor(holder.checkIcon.getContext(), R.color.absent);
            valid = true;
        } else if (record.getStatus() == AttendanceStatus.PRESENT) {
            colorResId = ContextCompat.getColor(holder.checkIcon.getContext(), R.color.present);
            valid = true;
        } else if (record.getStatus() == AttendanceStatus.LEAVE) {
            colorResId = ContextCompat.getColor(holder.checkIcon.getContext(), R.color.leave);
            valid = true;
        } else if (record.getStatus() == AttendanceStatus.HALF_LEAVE) {
            colorResId = ContextCompat.getColor(holder.checkIcon.getContext(), R.color.half_leave);
            valid = true;
        } else if (record.getStatus() == AttendanceStatus.PREPARATORY_LEAVE) {
            colorResId = ContextCompat.getColor(holder.checkIcon.getContext(), R.color.preparatory_leave);
            valid = true;
        } else if (record.getStatus() == AttendanceStatus.NOT_MARKED) {
            colorResId = ContextCompat.getColor(holder.checkIcon.getContext(), R.color.orange);
            valid = true;
        }

        // A set status shows its enum text on the coloured label and hides the option icon, so
        // leave can't be picked for it; INVISIBLE keeps the check icon's space in the layout.
        if (valid) {
            holder.checkIcon.setVisibility(View.INVISIBLE);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.optionIcon.setVisibility(View.GONE);
            holder.statusView.setText(record.getStatus().toString());
            holder.statusView.setBackgroundColor(colorResId);
        } else {
            holder.statusView.setVisibility(View.GONE);
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.optionIcon.setVisibility(View.VISIBLE);
            // With no set status, the icon follows the attendance code: 1 check, 2 delete, 4
            // leave, and 3 or any other value the not-marked icon.
            if (record.attendance == 1) {
                holder.checkIcon.setImageResource(R.drawable.check);
            } else if (record.attendance == 2) {
                holder.checkIcon.setImageResource(android.R.drawable.ic_delete);
            } else if (record.attendance == 4) {
                holder.checkIcon.setImageResource(R.drawable.ic_leave);
            } else {
                holder.checkIcon.setImageResource(R.drawable.ic_not_marked);
            }
        }

        // A new listener is set on each bind, so a recycled holder's option icon always refers to
        // the record and position just bound.
        holder.optionIcon.setOnClickListener(new LeaveTypeClickListener(this, record, position));

        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (record.getStatus() == AttendanceStatus.NONE) {
                    // Any leave type chosen earlier is dropped when the row is tapped.
                    record.leaveType = -1;
                    // cycle through the marking states
                    if (record.attendance == 1) {
                        record.attendance = 2;
                    } else if (record.attendance == 2) {
                        record.attendance = 3;
                    } else {
                        record.attendance = 1;
                    }

                    // Re-binding the row redraws the icon for the new code.
                    notifyItemChanged(position);

                    if (!standalone) {
                        // Passes VISIBLE when the view reports attendance locked and GONE
                        // otherwise; what the view does with this is up to TeacherAttendanceView.
                        attendanceView.setAttendanceCount(attendanceView.isAttendanceLocked() ? View.VISIBLE : View.GONE);

                    }
                } else if (record.leaveType > -1 && (record.status == AttendanceStatus.LEAVE || record.status == AttendanceStatus.PREPARATORY_LEAVE || record.status == AttendanceStatus.HALF_LEAVE)) {
                    // A row already on leave with a known leave type only shows that type's name
                    // from AttendanceAdapter2.getLeaveTypeName; its state is not changed.
                    MessageUtils.showMessage(view.getContext(), AttendanceAdapter2.getLeaveTypeName(record.leaveType));
                }

            }
        });

        holder.checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a row marked as leave (4), tapping the icon shows the leave type name; any
                // other code forwards to the row click and reuses the cycling logic.
                if (record.attendance == 4) {
                    MessageUtils.showMessage(view.getContext(), AttendanceAdapter2.getLeaveTypeName(record.leaveType));
                } else {
                    holder.rowView.performClick();
                }
            }
        });

    }

    @Override
    public AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mattadence_row, parent, false);
        return new AttendanceViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return standalone ? records.size() : (attendanceView == null) ? 0 : attendanceView.getStudents().size();
    }

    /**
     * Looks up a row's views once when it is inflated; the registration field is made visible here
     * because every bind fills it.
     */
    protected static class AttendanceViewHolder extends RecyclerView.ViewHolder {
        protected View rowView;
        MyTextView nameView, rollView;
        MyTextView statusView, regView;
        ImageView checkIcon, optionIcon;

        private ImageView photoView;

        public AttendanceViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            nameView = (MyTextView) itemView.findViewById(R.id.name);
            regView = (MyTextView) itemView.findViewById(R.id.tvReg);
            regView.setVisibility(View.VISIBLE);
            rollView = (MyTextView) itemView.findViewById(R.id.roll);
            statusView = (MyTextView) itemView.findViewById(R.id.status);
            checkIcon = (ImageView) itemView.findViewById(R.id.check);
            optionIcon = (ImageView) itemView.findViewById(R.id.ivOption);
            photoView = itemView.findViewById(R.id.userPic);

        }
    }
}
