/*
 * Lists the students of an AddMarkView for mark entry; each row holds mark, grade and remark
 * fields plus add-remark and exam-skill buttons. Binding takes the student at its position in the
 * callback's list. It locks or unlocks the fields by the student's edit mode and the callback's
 * grade mode. Text watchers are attached once per holder and write edits back into the student at
 * the holder's current adapter position, checking marks against the maximum. Grade and remark
 * visibility come from flags set through setShowGrade and setShowRemark.
 */
package com.zennolix.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.activities.AddMark.AddMarkView;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ClassStudent;

import app.core.utils.ViewUtils;
import app.core.utils.ImageLoader;
import app.ui.util.NumberFormatter;
import app.core.utils.MessageUtils;

public class StudentMarkAdapter extends RecyclerView.Adapter<StudentMarkAdapter.StudentMarkHolder> {
    /**
     * Supplies the students, grade mode and dialogs; a null callback makes the list empty.
     */
    private final AddMarkView callback;
    private boolean showGrade;
    private boolean showRemark;


    public StudentMarkAdapter(AddMarkView callback) {
        this.callback = callback;
    }


    /**
     * A flat grey fill shows a field as read-only; it replaces the original drawable, which
     * restoreRowBackground puts back.
     */
    private void resetRowBackground(StudentMarkHolder holder) {
        holder.markField.setBackgroundColor(Color.parseColor("#eeeeee"));
        holder.gradeField.setBackgroundColor(Color.parseColor("#eeeeee"));
        holder.remarkField.setBackgroundColor(Color.parseColor("#eeeeee"));
    }

    /**
     * Puts back the backgrounds captured when the holder was created, so a recycled row that was
     * greyed out looks editable again.
     */
    private void restoreRowBackground(StudentMarkHolder holder) {
        holder.markField.setBackground(holder.markBackground);
        holder.gradeField.setBackground(holder.gradeBackground);
        holder.remarkField.setBackground(holder.remarkBackground);

    }

    /**
     * Nothing is notified here, so rows already on screen keep their old visibility until they are
     * bound again.
     */
    public void setShowGrade(boolean showGrade) {
        this.showGrade = showGrade;

    }

    public void setShowRemark(boolean showRemark) {
        this.showRemark = showRemark;
    }

    @Override
    public void onBindViewHolder(StudentMarkHolder holder, final int position) {
        if (callback == null) {
            return;
        }

        final ClassStudent student = callback.getStudents().get(position);
        holder.nameView.setText(student.getName());

        if (TextUtils.isEmpty(student.getRollNo()) || student.getRollNo().equalsIgnoreCase("null")) {
            holder.rollView.setText("Roll No. ");
        } else {
            holder.rollView.setText("Roll No. " + student.getRollNo());
        }

        if (TextUtils.isEmpty(student.regNo) || student.regNo.equalsIgnoreCase("null")) {
            holder.regView.setText("Reg No. ");
        } else {
            holder.regView.setText("Reg No. " + student.regNo);
        }
        ImageLoader.loadResizedImage(holder.photoView, student.getPhoto(), 200);


        holder.gradeField.setVisibility(showGrade ? View.VISIBLE : View.GONE);
        holder.remarkField.setVisibility(showRemark ? View.VISIBLE : View.GONE);
        // A button appears only when the student's flag is exactly 1.
        holder.addRemarkButton.setVisibility(student.addRemarkFlag == 1 ? View.VISIBLE : View.GONE);
        holder.examSkillButton.setVisibility(student.examSkillFlag == 1 ? View.VISIBLE : View.GONE);

        holder.markField.setHint(R.string.marks);

        // With edit mode 0, all three fields are grey and can't take focus by touch, and the mark
        // field shows only the saved mark; a saved mark of 0 still shows, since only -1 and below
        // count as none.
        if (student.getEditMode() == 0) {
            resetRowBackground(holder);
            holder.markField.setFocusableInTouchMode(false);
            holder.gradeField.setFocusableInTouchMode(false);
            holder.remarkField.setFocusableInTouchMode(false);
            if (student.getSavedMark() > -1) {
                holder.markField.setText(NumberFormatter.format(student.getSavedMark()));
            } else {
                holder.markField.setText("");
            }
        } else {

            // While editing, the row starts from its original backgrounds and then greys whichever
            // of mark or grade is not being entered: grade mode edits the grade, otherwise the
            // mark. The remark stays editable either way.
            restoreRowBackground(holder);

            if (callback.isGradeMode()) {
                holder.markField.setFocusableInTouchMode(false);
                holder.markField.setBackgroundColor(Color.parseColor("#eeeeee"));
            } else {
                holder.markField.setFocusableInTouchMode(true);
            }

            holder.remarkField.setFocusableInTouchMode(true);
            if (!callback.isGradeMode()) {
                holder.gradeField.setFocusableInTouchMode(false);
                holder.gradeField.setBackgroundColor(Color.parseColor("#eeeeee"));
            } else {
                holder.gradeField.setFocusableInTouchMode(true);
            }

            // A typed mark (above -1) wins, then a saved mark, else blank; for example saved 12
            // with typed -1 shows 12, and typed 15 shows 15. setText here also runs the mark
            // watcher below, and the cursor is moved to the end.
            if (student.getSavedMark() > -1 && student.getMark() == -1) {
                holder.markField.setText(NumberFormatter.format(student.getSavedMark()));
                holder.markField.setSelection(holder.markField.length());
            } else if (student.getMark() > -1) {
                holder.markField.setText(NumberFormatter.format(student.getMark()));
                holder.markField.setSelection(holder.markField.length());
            } else {
                holder.markField.setText("");
            }


        }


        // Each setText runs its field's watcher, which in edit mode may rewrite markField from the
        // student.
        holder.remarkField.setText(student.remark);
        holder.gradeField.setText(student.grade);
        holder.markField.setTag(position);

        // The button is dimmed and disabled for 150 ms, so a fast double tap opens one dialog.
        holder.addRemarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.setClickable(false);
                view.setAlpha(0.5f);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setAlpha(1);
                        view.setClickable(true);
                    }
                }, 150);
                callback.showRemarkDialog(student);
            }
        });

        // The button is handed with the progress bar to loadExamSkills; this adapter does not
        // re-enable it.
        holder.examSkillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setClickable(false);
                view.setAlpha(0.3f);
                callback.loadExamSkills(student, holder.examSkillButton, holder.progressBar);
            }
        });
    }

    @Override
    public StudentMarkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mstudent_mark_row, parent, false);
        return new StudentMarkHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return callback == null ? 0 : callback.getStudents().size();
    }

    /**
     * The holder is an inner class so its watchers can reach callback; they find the student
     * through getAdapterPosition on every edit rather than keeping the one from the first bind.
     */
    protected class StudentMarkHolder extends RecyclerView.ViewHolder {
        protected View rowView;
        protected MyTextView nameView;
        protected MyTextView rollView;
        protected MyTextView regView;
        protected MyEditText markField;
        protected MyEditText gradeField;
        protected MyEditText remarkField;
        protected MyTextView addRemarkButton, examSkillButton;
        protected ProgressBar progressBar;
        /**
         * Original field backgrounds, captured before any bind greys them.
         */
        private final Drawable markBackground;
        private final Drawable remarkBackground;
        private final Drawable gradeBackground;
        private final ImageView photoView;

        public StudentMarkHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            nameView = (MyTextView) itemView.findViewById(R.id.name);
            rollView = (MyTextView) itemView.findViewById(R.id.roll);
            regView = (MyTextView) itemView.findViewById(R.id.tvReg);
            photoView = itemView.findViewById(R.id.userPic);
            markField = (MyEditText) itemView.findViewById(R.id.mark);
            remarkField = (MyEditText) itemView.findViewById(R.id.attendanceRemark);
            gradeField = (MyEditText) itemView.findViewById(R.id.grade);
            addRemarkButton = itemView.findViewById(R.id.tvAddRemark);
            examSkillButton = itemView.findViewById(R.id.tvExamSkill);
            progressBar = itemView.findViewById(R.id.pbBar);
            markBackground = markField.getBackground();
            remarkBackground = remarkField.getBackground();
            gradeBackground = gradeField.getBackground();

            // One tinted rounded drawable is shared by both buttons.
            Drawable drawable = ViewUtils.getTintedDrawable(addRemarkButton.getContext(), R.drawable.round_corner_rectangle, R.color.colorPrimary);
            ViewUtils.setBackgroundDrawable(addRemarkButton, drawable);
            ViewUtils.setBackgroundDrawable(examSkillButton, drawable);

            markField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                    // The student is looked up on every change because the holder may since have
                    // been bound to another student.
                    final ClassStudent student = callback.getStudents().get(getAdapterPosition());

                    if (student.getEditMode() == 0) {     // in case of edit mode off return
                        return;
                    }

                    // Clearing the field sets the mark to -1 and also drops the saved mark, so the
                    // next bind shows blank; the student stays updated only if a remark is
                    // present.
                    if (TextUtils.isEmpty(s)) {

                        student.setMark(-1);
                        if (TextUtils.isEmpty(student.remark)) {
                            student.setUpdated(false);
                        } else {
                            student.setUpdated(true);
                        }
                        if (student.getSavedMark() > -1) {
                            student.setSavedMark(-1);
                        }
                        return;
                    } else {

                        try {
                            // Text that doesn't parse, such as "." or "abc", falls into the catch
                            // and resets the mark.
                            float mark = Float.parseFloat(s.toString());
                            // Over the maximum, the watcher detaches itself while it clears the
                            // field so the empty-text branch does not run, then reattaches. For
                            // example, with a max of 50, typing 55 shows a toast and clears the
                            // field, while 50 is accepted.
                            if (mark > student.getMaxMark()) {
                                markField.removeTextChangedListener(this);
                                MessageUtils.showToast(markField.getContext(), markField.getContext().getString(R.string.you_cant_give_more_than) + " " + student.getMaxMark() + " marks");
                                markField.setText("");
                                student.setMark(-1);
                                student.setUpdated(false);
                                markField.addTextChangedListener(this);
                            } else {
                                student.setMark(mark);
                                student.setUpdated(true);
                            }
                        } catch (Exception e) {
                            student.setMark(-1);
                            student.setUpdated(false);


                        }
                    }


                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }
            });



            remarkField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    final ClassStudent student = callback.getStudents().get(getAdapterPosition());
                    if (student.getEditMode() == 0) {     // in case of edit mode off return
                        return;
                    }

                    // A blank remark with no typed mark also blanks markField; through the mark
                    // watcher this sets the mark and saved mark to -1 and leaves the student not
                    // updated.
                    if (TextUtils.isEmpty(s) || s.toString().trim().isEmpty()) {                               //remark has been removed
                        student.remark = "";                 // clear remark
                        if (student.getMark() == -1) {        // if no mark exist then clear mark
                            markField.setText("");
                        }
                    } else {
                        // A non-blank remark rewrites markField with the same order as binding, so
                        // the mark watcher records that value as the mark and sets updated.
                        student.remark = s.toString();
                        if (student.getSavedMark() > -1 && student.getMark() == -1) {
                            markField.setText(NumberFormatter.format(student.getSavedMark()));

                        } else if (student.getMark() > -1) {
                            markField.setText(NumberFormatter.format(student.getMark()));

                        } else {
                            markField.setText("");
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }
            });

            // Mirrors the remark watcher for student.grade, with the same effect on markField.
            gradeField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    final ClassStudent student = callback.getStudents().get(getAdapterPosition());
                    if (student.getEditMode() == 0) {     // in case of edit mode off return
                        return;
                    }

                    if (TextUtils.isEmpty(s) || s.toString().trim().isEmpty()) {                               //grade has been removed

                        student.grade = "";
                        if (student.getMark() == -1) {        // if no mark exist than clear mark
                            markField.setText("");
                        }
                    } else {
                        student.grade = s.toString();
                        if (student.getSavedMark() > -1 && student.getMark() == -1) {
                            markField.setText(NumberFormatter.format(student.getSavedMark()));
                        } else if (student.getMark() > -1) {
                            markField.setText(NumberFormatter.format(student.getMark()));
                        } else {
                            markField.setText("");
                        }
                    }

                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }
            });
        }
    }
}
