/*
 * Shows a student passed as a ClassStudent parcelable and prefills four fields: marksheet remarks,
 * promoted remarks, total attendance and total working days. If getEditable() returns 0, the
 * fields lose touch focus and Save is faded with no click handler. Otherwise Save passes the four
 * current texts to the DetailsListener and closes the dialog. Cancel always just closes it.
 */
package app.remarks;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ClassStudent;

import app.ui.style.FontCache;

public class ViewMarkRemarkDialog extends DialogFragment {
    /**
     * Set through setListener; Save checks it for null before calling it.
     */
    private DetailsListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The title bar goes before the view is set as the dialog's content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.add_view_mark_remark_alert, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the full screen width and lets the layout draw its own background.
        Window window = getDialog().getWindow();
        if(window != null) {
            window.getAttributes().width = getResources().getDisplayMetrics().widthPixels;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextInputLayout tiMR = view.findViewById(R.id.tiMR);
        TextInputLayout tiPR = view.findViewById(R.id.tiPR);
        TextInputLayout tiTA = view.findViewById(R.id.tiTA);
        TextInputLayout tiTWD = view.findViewById(R.id.tiTWD);
        // As in the add-remark dialog, labels use the regular font and input text uses the bold
        // one.
        tiMR.setTypeface(FontCache.getInstance(getContext()).regularFont);
        tiPR.setTypeface(FontCache.getInstance(getContext()).regularFont);
        tiTA.setTypeface(FontCache.getInstance(getContext()).regularFont);
        tiTWD.setTypeface(FontCache.getInstance(getContext()).regularFont);

        TextInputEditText marksheet_remarks = view.findViewById(R.id.marksheet_remarks);
        TextInputEditText promoted_remarks = view.findViewById(R.id.promoted_remarks);
        TextInputEditText total_attendance = view.findViewById(R.id.total_attendance);
        TextInputEditText total_working_days = view.findViewById(R.id.total_working_days);
        marksheet_remarks.setTypeface(FontCache.getInstance(getContext()).boldFont);
        promoted_remarks.setTypeface(FontCache.getInstance(getContext()).boldFont);
        total_attendance.setTypeface(FontCache.getInstance(getContext()).boldFont);
        total_working_days.setTypeface(FontCache.getInstance(getContext()).boldFont);

        MyTextView tvAdd = view.findViewById(R.id.tvAdd);
        MyTextView tvName = view.findViewById(R.id.tvName);
        Bundle arguments = getArguments();
        // The caller must store the student under the ClassStudent class name. getName() on the
        // next line dereferences the result.
        ClassStudent classStudent = (ClassStudent) arguments.getParcelable(ClassStudent.class.getName());

        tvName.setText(classStudent.getName());
        // A value that is empty, or the text "null" in any letter case, leaves its field blank.
        // For example, a totalAttendance of "NULL" shows nothing, while "42" is shown as is.
        if(!TextUtils.isEmpty(classStudent.marksheetRemarks)&&!classStudent.marksheetRemarks.equalsIgnoreCase("null"))
            marksheet_remarks.setText(classStudent.marksheetRemarks);
        if(!TextUtils.isEmpty(classStudent.promotedRemarks)&&!classStudent.promotedRemarks.equalsIgnoreCase("null"))
            promoted_remarks.setText(classStudent.promotedRemarks);
        if(!TextUtils.isEmpty(classStudent.totalAttendance)&&!classStudent.totalAttendance.equalsIgnoreCase("null"))
            total_attendance.setText(classStudent.totalAttendance);
        if(!TextUtils.isEmpty(classStudent.totalWorkingDays)&&!classStudent.totalWorkingDays.equalsIgnoreCase("null"))
            total_working_days.setText(classStudent.totalWorkingDays);

        // Read-only when editing is not permitted
        if(classStudent.getEditable() == 0) {
            // Only touch focus is removed, so the fields can't be edited by tapping. Save gets no
            // click listener, so tapping it does nothing.
            tvAdd.setAlpha(0.4F);
            marksheet_remarks.setFocusableInTouchMode(false);
            promoted_remarks.setFocusableInTouchMode(false);
            total_attendance.setFocusableInTouchMode(false);
            total_working_days.setFocusableInTouchMode(false);
        } else {
            tvAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so a double tap cannot call save twice before the dialog
                    // closes.
                    v.setClickable(false);
                    // All four values are passed as raw strings, with no check; empty fields
                    // arrive as empty strings.
                    if (listener != null)
                        listener.save(marksheet_remarks.getText().toString(), promoted_remarks.getText().toString(),
                                total_attendance.getText().toString(), total_working_days.getText().toString());
                    dismissAllowingStateLoss();
                }
            });
        }

        view.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
    }

    public void setListener(DetailsListener listener) {
        this.listener = listener;
    }

    public interface DetailsListener {
        void save(String remarks, String promotedRemarks, String totalAttendance, String totalWorkingDays);
    }
}
