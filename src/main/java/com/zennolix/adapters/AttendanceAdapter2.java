/*
 * Binds users to attendance rows. The users come either from a PrincipalAttendanceFragment, read
 * afresh on every count and bind, or from a fixed list passed in with useList true. Each row shows
 * the user's identity details, then either a coloured label for a status already saved or a
 * selection icon. The icon changes when the row is tapped or when a leave type is picked from a
 * popup. The selection and leave_type changes are written straight onto the shared User objects,
 * so whoever owns the list reads the marks back from the same objects. After each change the row
 * is redrawn and, in fragment mode, the fragment is asked to show or hide its bottom bar.
 * getLeaveTypeName and getLeaveTypeCode translate between popup titles and numeric leave codes.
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
import android.widget.PopupMenu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.AttendanceStatus;
import com.zennolix.models.User;
import com.zennolix.principal.impli.PrincipalAttendanceFragment;

import app.core.utils.ImageLoader;
import app.core.utils.MessageUtils;
import app.core.utils.Logger;

import java.util.ArrayList;

public class AttendanceAdapter2 extends RecyclerView.Adapter<AttendanceAdapter2.AttendanceViewHolder> {

    /**
     * Source of the rows in fragment mode; null in list mode.
     */
    PrincipalAttendanceFragment fragment;
    /**
     * When true, rows come from users, and the bottom-bar calls to fragment are skipped after
     * changes.
     */
    boolean useList;
    private ArrayList<User> users;

    /**
     * Fragment mode: the list is fetched from the fragment at each count and bind, so edits to it
     * appear after a notify call.
     */
    public AttendanceAdapter2(PrincipalAttendanceFragment fragment) {
        this.fragment = fragment;
        useList = false;
    }

    /**
     * List mode keeps the given list reference itself, so getItemCount needs users to be non-null.
     */
    public AttendanceAdapter2(ArrayList<User> users, boolean useList) {
        this.users = users;
        this.useList = useList;
    }

    /**
     * Turns a stored leave code into the title used in the popup and in toasts; any other code,
     * including the -1 that row taps store, gives an empty string. Round trip example: 5 -> "First
     * Half Day" -> getLeaveTypeCode -> 5.
     */
    public static String getLeaveTypeName(int code) {
        switch (code) {
            case 1:
                return "Full Day";
            case 2:
                return "Medical Leave";
            case 3:
                return "Preparation Leave";
            case 4:
                return "Activity Leave";
            case 5:
                return "First Half Day";
            case 6:
                return "Second Half Day";
            case 0:
                return "Half Day";
            default:
                return "";
        }
    }

    /**
     * Inverse of getLeaveTypeName, fed with popup menu titles; any title not listed returns -1,
     * the same value a row tap stores to mean no leave type.
     */
    public static int getLeaveTypeCode(String name) {
        switch (name) {
            case "Full Day":
                return 1;
            case "Medical Leave":
                return 2;
            case "Preparation Leave":
                return 3;
            case "Activity Leave":
                return 4;
            case "Half Day":
                return 0;
            case "First Half Day":
                return 5;
            case "Second Half Day":
                return 6;
            default:
                return -1;
        }
    }

    /**
     * The count comes from the source the constructor chose; a fragment-mode adapter with no
     * fragment reports no rows.
     */
    @Override
    public int getItemCount() {
        if (useList)
            return users.size();

        return fragment == null ? 0 : fragment.getUsersList().size();
    }

    @Override
    public void onBindViewHolder(AttendanceViewHolder holder, final int position) {
        if (!useList && fragment == null) {
            return;
        }

        // Declared final so the listeners below capture this exact User and change its fields
        // directly.
        final User user = useList ? users.get(position) : fragment.getUsersList().get(position);
        holder.nameText.setText(user.name);
        // Users with role_id 6 get roll and registration numbers, while others get their role
        // name, with the mobile number placed in rollNoText. An empty or literal "null" value
        // leaves only the label, e.g. a roll_no of "null" shows "Roll No. ".
        if (user.role_id == 6) {
            holder.rollNoText.setText(TextUtils.isEmpty(user.roll_no) || user.roll_no.equalsIgnoreCase("null") ? "Roll No. " : ("Roll No. " + user.roll_no));
            holder.regNoText.setVisibility(View.VISIBLE);
            holder.roleText.setVisibility(View.GONE);
            holder.regNoText.setText(TextUtils.isEmpty(user.reg_no) || user.reg_no.equalsIgnoreCase("null") ? "Reg No. " : ("Reg No. " + user.reg_no));
            // The name becomes two lines only if the father's name has more than one character
            // after trimming and is not "null". The second line is drawn at 80% size in a fixed
            // colour; otherwise the plain name set above stays.
            if (user.father_name.length() > 1 && !user.father_name.equalsIgnoreCase("null") && user.father_name.trim().length() > 1) {
                SpannableStringBuilder builder = new SpannableStringBuilder(user.name);
                builder.append("\n");
                SpannableString fatherName = new SpannableString(user.father_name);
                fatherName.setSpan(new RelativeSizeSpan(0.8f), 0, fatherName.length(), 0);
                fatherName.setSpan(new ForegroundColorSpan(Color.parseColor("#64667C")), 0, fatherName.length(), 0);
                builder.append(fatherName);
                holder.nameText.setText(builder);
            }
        } else {
            holder.roleText.setVisibility(View.VISIBLE);
            holder.regNoText.setVisibility(View.GONE);
            holder.roleText.setText(user.role_name);
            holder.rollNoText.setText(TextUtils.isEmpty(user.mobile_no) || user.mobile_no.equalsIgnoreCase("null") ? "Mobile No. " : ("Mobile No. " + user.mobile_no));
        }

        ImageLoader.load(holder.avatarImage, user.avatar, 200);

        // A status already saved for the user is shown as a coloured label instead of the selection icon
        boolean isAttendanceSubmitted = false;
        int submittedColor = 0;
        // NOT_MARKED counts as saved too and gets the orange colour; any other status, such as
        // NONE, falls through and leaves the row editable.
        if (user.attendance_status == AttendanceStatus.ABSENT) {
            isAttendanceSubmitted = true;
            submittedColor = ContextCompat.getColor(holder.checkIcon.getContext(), R.color.absent);
        } else if (user.attendance_status == AttendanceStatus.PRESENT) {
            isAttendanceSubmitted = true;
            submittedColor = ContextCompat.getColor(holder.checkIcon.getContext(), R.color.present);
        } else if (user.attendance_status == AttendanceStatus.LEAVE) {
            isAttendanceSubmitted = true;
            submittedColor = ContextCompat.getColor(holder.checkIcon.getContext(), R.color.leave);
        } else if (user.attendance_status == AttendanceStatus.HALF_LEAVE) {
            isAttendanceSubmitted = true;
            submittedColor = ContextCompat.getColor(holder.checkIcon.getContext(), R.color.half_leave);
        } else if (user.attendance_status == AttendanceStatus.PREPARATORY_LEAVE) {
            isAttendanceSubmitted = true;
            submittedColor = ContextCompat.getColor(holder.checkIcon.getContext(), R.color.preparatory_leave);
        } else if (user.attendance_status == AttendanceStatus.NOT_MARKED) {
            isAttendanceSubmitted = true;
            submittedColor = ContextCompat.getColor(holder.checkIcon.getContext(), R.color.orange);
        }
        // A saved row hides the check icon with INVISIBLE, so it keeps its space, and removes the
        // leave menu icon with GONE; the label text is the enum's toString.
        if (isAttendanceSubmitted) {
            holder.checkIcon.setVisibility(View.INVISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.optionIcon.setVisibility(View.GONE);
            holder.statusText.setText(user.attendance_status.toString());
            holder.statusText.setBackgroundColor(submittedColor);
        } else {
            holder.statusText.setVisibility(View.GONE);
            holder.optionIcon.setVisibility(View.VISIBLE);
            holder.checkIcon.setVisibility(View.VISIBLE);
            // Selection 1 shows the check, 2 the delete icon and 4 the leave icon; 3 or any other
            // value shows the not-marked icon.
            if (user.selection == 1) {
                holder.checkIcon.setImageResource(R.drawable.check);
            } else if (user.selection == 2) {
                holder.checkIcon.setImageResource(android.R.drawable.ic_delete);
            } else if (user.selection == 4) {
                holder.checkIcon.setImageResource(R.drawable.ic_leave);
            } else {
                holder.checkIcon.setImageResource(R.drawable.ic_not_marked);
            }
        }
        // Listeners are set again on every bind because holders are recycled; the captured
        // position is the bind-time position later passed to notifyItemChanged.
        holder.optionIcon.setOnClickListener(new LeaveTypeClickListener(this, user, position));

        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only rows with no saved status can change. A tap clears any chosen leave type
                // and advances the selection, so a row on leave (4) or one never tapped (e.g. 0)
                // moves to 1.
                if (user.attendance_status == AttendanceStatus.NONE) {
                    user.leave_type = -1;
                    // Each tap moves the selection on: 1 -> 2 -> 3 -> 1
                    if (user.selection == 1) {
                        user.selection = 2;
                    } else if (user.selection == 2) {
                        user.selection = 3;
                    } else {
                        user.selection = 1;
                    }
                    notifyItemChanged(position);
                    // Bottom-bar visibility is worked out again after every change, from
                    // fragment.isMarkingEnabled().
                    if (!useList)
                        fragment.setBottomBarVisibility(fragment.isMarkingEnabled() ? View.VISIBLE : View.GONE);
                } else if (user.leave_type > -1) {
                    if (user.attendance_status == AttendanceStatus.LEAVE || user.attendance_status == AttendanceStatus.PREPARATORY_LEAVE || user.attendance_status == AttendanceStatus.HALF_LEAVE) {
                        MessageUtils.show(v.getContext(), getLeaveTypeName(user.leave_type));
                    }
                }
            }
        });
        holder.checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the icon of a row on leave (selection 4) shows the chosen leave name
                // through the fragment's activity. Any other selection replays a row tap through
                // performClick, so the same cycling rules apply.
                if (user.selection == 4) {
                    MessageUtils.show(fragment.getActivity(), getLeaveTypeName(user.leave_type));
                } else {
                    holder.rowView.performClick();
                }
            }
        });
    }

    @Override
    public AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, since RecyclerView attaches the row itself.
        View parentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mattadence_row, parent, false);
        return new AttendanceViewHolder(parentView);
    }

    /**
     * Opens the leave-type popup for one row, keeping the adapter, the user and the bind-time
     * position for the menu listener.
     */
    class LeaveTypeClickListener implements View.OnClickListener {
        final AttendanceAdapter2 adapter;
        final User user;
        final int position;

        LeaveTypeClickListener(AttendanceAdapter2 adapter, User user, int position) {
            this.adapter = adapter;
            this.user = user;
            this.position = position;
        }

        @Override
        public void onClick(final View v) {
            // The icon is unclickable for 200 ms, so a quick double tap opens only one popup.
            v.setClickable(false);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setClickable(true);
                }
            }, 200);
            // Titles must match the strings in getLeaveTypeCode exactly, because the picked title
            // is turned back into a code; a title missing there would store -1.
            PopupMenu chatMenu = new PopupMenu(v.getContext(), v);
            chatMenu.getMenu().add("Half Day");
            chatMenu.getMenu().add("Full Day");
            chatMenu.getMenu().add("Medical Leave");
            chatMenu.getMenu().add("Preparation Leave");
            chatMenu.getMenu().add("Activity Leave");
            chatMenu.getMenu().add("First Half Day");
            chatMenu.getMenu().add("Second Half Day");
            chatMenu.setOnMenuItemClickListener(new LeaveTypeMenuListener(this));
            chatMenu.show();
        }

        class LeaveTypeMenuListener implements PopupMenu.OnMenuItemClickListener {
            final LeaveTypeClickListener clickListener;

            LeaveTypeMenuListener(LeaveTypeClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A pick only takes effect while the status is NONE; for a saved row it is still
                // consumed by returning true. Example: choosing "Medical Leave" sets selection 4
                // and leave_type 2, and the rebind shows the leave icon.
                if (clickListener.user.attendance_status == AttendanceStatus.NONE) {
                    clickListener.user.selection = 4;
                    clickListener.user.leave_type = getLeaveTypeCode(item.getTitle().toString());
                    Logger.log("leave_type=" + clickListener.user.leave_type);
                    clickListener.adapter.notifyItemChanged(clickListener.position);
                    if (!clickListener.adapter.useList)
                        clickListener.adapter.fragment.setBottomBarVisibility(clickListener.adapter.fragment.isMarkingEnabled() ? View.VISIBLE : View.GONE);
                }
                return true;
            }
        }
    }

    /**
     * Caches the views of one mattadence_row, looked up once when the holder is created.
     */
    protected static class AttendanceViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView nameText;
        protected MyTextView regNoText;
        protected MyTextView rollNoText;
        protected MyTextView roleText;
        protected MyTextView statusText;
        protected ImageView checkIcon;
        protected ImageView optionIcon;
        protected View rowView;
        private ImageView avatarImage;

        public AttendanceViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            nameText = (MyTextView) rowView.findViewById(R.id.name);
            regNoText = (MyTextView) rowView.findViewById(R.id.tvReg);
            rollNoText = (MyTextView) rowView.findViewById(R.id.roll);
            roleText = (MyTextView) rowView.findViewById(R.id.tvRole);
            statusText = (MyTextView) rowView.findViewById(R.id.status);
            checkIcon = (ImageView) rowView.findViewById(R.id.check);
            optionIcon = (ImageView) rowView.findViewById(R.id.ivOption);
            avatarImage = (ImageView) rowView.findViewById(R.id.userPic);
        }
    }
}
