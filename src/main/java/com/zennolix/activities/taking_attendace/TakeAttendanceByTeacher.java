/*
 * Lets a teacher take attendance for one class section and one day. onCreate loads the teacher's
 * class sections, wires the class and date cards and the submit button, and asks the presenter for
 * the students of the first class on today's date. The presenter calls back through the
 * TeacherAttendanceView methods: it fills the shared students list, creates the adapter, refreshes
 * it and reports the edit state. That edit state decides whether submitting is offered. Each
 * change of class or date clears the list and reloads it through loadStudents.
 */
package com.zennolix.activities.taking_attendace;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.AttendanceAdapter;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.common.TimeSlotRepository;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.AttendanceRecord;
import com.zennolix.models.AttendanceStatus;
import com.zennolix.models.Specification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A teacher marks the attendance of one of their class sections for a date: the students are
 * loaded for the chosen class and date, tapped through present / absent / not marked, and
 * submitted. Once attendance exists for the date it is locked unless the school allows editing
 * it.
 */
public class TakeAttendanceByTeacher extends BaseActivity implements TeacherAttendanceView {

    /**
     * The same list instance is returned by getStudents, so the presenter and this activity share
     * it; being final, it is only ever cleared and refilled, never replaced.
     */
    private final ArrayList<AttendanceRecord> students = new ArrayList<>();
    private TakeAttendanceByTeacherPresenter presenter;
    private ArrayList<Specification> classSections;
    /**
     * Index into classSections of the class being shown; it stays 0 when there are no classes, and
     * getCurrentClass guards that case.
     */
    private int classIndex = 0;
    /**
     * The attendance day; it starts as the current moment and only its year, month and day are
     * changed by the picker.
     */
    private final Calendar date = Calendar.getInstance();
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private MyTextView classLabel, dateLabel, submitButton;
    private Toolbar toolbar;
    private AttendanceAdapter adapter;
    /**
     * Set only by setEditState; while true the submit button is hidden.
     */
    private boolean locked = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_attandence);
        presenter = new TakeAttendanceByTeacherPresenter(this);
        // The class list is read once here; changing class only moves classIndex within it.
        classSections = ClassSectionRepository.getInstance(userInfo.getSpecification()).getSpecifications();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.screens_take_attendance);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        progressBar = findViewById(R.id.mLProgressBar);

        CardView classCard = findViewById(R.id.examLay);
        classLabel = findViewById(R.id.tvExam);
        classCard.setOnClickListener(v -> selectClass());

        // The second card of the shared layout picks the date.
        CardView dateCard = findViewById(R.id.templateFilter);
        findViewById(R.id.tDiv).setVisibility(View.VISIBLE);
        dateCard.setVisibility(View.VISIBLE);
        dateLabel = findViewById(R.id.tvTemplate);
        dateCard.setOnClickListener(v -> selectDate());

        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(v -> presenter.submitAttandence(getCurrentClass().getClassSectionId()));

        // Labels come first so the class name and date are showing before the first load starts.
        updateLabels();
        loadStudents();
    }

    private Specification getCurrentClass() {
        // With no classes a blank Specification stands in, so callers such as the submit button
        // never index into an empty list.
        return classSections.isEmpty() ? new Specification() : classSections.get(classIndex);
    }

    private void updateLabels() {
        classLabel.setText(classSections.isEmpty() ? getString(R.string.screens_no_class) : getCurrentClass().toString());
        dateLabel.setText(getAttendanceDate());
    }

    private void loadStudents() {
        // With no classes no request is made and the list simply stays empty.
        if (classSections.isEmpty()) return;
        // Clearing before the request, and notifying any existing adapter, removes the previous
        // class's or day's rows while the new ones load; the adapter is null until the presenter
        // calls setAdapter.
        students.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        presenter.getStudentsList(getCurrentClass().getClassSectionId());
    }

    private void selectClass() {
        // With fewer than two classes there is nothing to choose, so no dialog opens.
        if (classSections.size() < 2) return;
        String[] names = new String[classSections.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = classSections.get(i).toString();
        new AlertDialog.Builder(this)
                .setTitle(R.string.screens_select_class)
                .setSingleChoiceItems(names, classIndex, (dialog, which) -> {
                    dialog.dismiss();
                    classIndex = which;
                    updateLabels();
                    loadStudents();
                })
                .show();
    }

    /**
     * Attendance can be taken for today or an earlier day.
     */
    private void selectDate() {
        DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) -> {
            // The picker's month is zero-based like Calendar's, so it is passed straight to set.
            date.set(year, month, day);
            updateLabels();
            loadStudents();
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Days after today are disabled in the picker.
        picker.getDatePicker().setMaxDate(System.currentTimeMillis());
        picker.show();
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the tally of the marks in the toolbar, or clears it.
     */
    @Override
    public void setAttendanceCount(int visibility) {
        if (visibility != View.VISIBLE) {
            toolbar.setSubtitle(null);
            return;
        }
        // A record with a chosen status counts by that status; one still at NONE counts by its
        // stored attendance code, 1 as present, 2 as absent and 4 as leave. For example, a PRESENT
        // record, a NONE record with code 2 and a NONE record with code 3 give "P 1  A 1  L 0",
        // because code 3 is not counted.
        int present = 0, absent = 0, leave = 0;
        for (AttendanceRecord record : students) {
            if (record.getStatus() == AttendanceStatus.PRESENT || (record.getStatus() == AttendanceStatus.NONE && record.attendance == 1))
                present++;
            else if (record.getStatus() == AttendanceStatus.ABSENT || (record.getStatus() == AttendanceStatus.NONE && record.attendance == 2))
                absent++;
            else if (record.getStatus() == AttendanceStatus.LEAVE || (record.getStatus() == AttendanceStatus.NONE && record.attendance == 4))
                leave++;
        }
        toolbar.setSubtitle("P " + present + "  A " + absent + "  L " + leave);
    }

    @Override
    public void setEditState(int isPreviousEdit, boolean isOneMarked) {
        // Locked only when some attendance is already marked and the previous-edit flag is not 1;
        // for example (0, true) locks and hides submit, while (1, true) or (0, false) leave it
        // open.
        locked = isOneMarked && isPreviousEdit != 1;
        submitButton.setVisibility(locked ? View.GONE : View.VISIBLE);
        // The tally shows only once something has been marked for the day.
        setAttendanceCount(isOneMarked ? View.VISIBLE : View.GONE);
    }

    /**
     * Whether editing is allowed is decided by setEditState, which the list load reports next.
     */
    @Override
    public void setPreviousFlag(int optInt) {
    }

    @Override
    public TakeAttendanceByTeacher getActivity() {
        return this;
    }

    @Override
    public void refreshList() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public String getAttendanceDate() {
        // Locale.ENGLISH keeps the digits ASCII whatever the device language, and the month and
        // day are zero-padded to two digits.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date.getTime());
    }

    @Override
    public boolean isAttendanceLocked() {
        return locked;
    }

    @Override
    public void setAdapter() {
        adapter = new AttendanceAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public ArrayList<AttendanceRecord> getStudents() {
        return students;
    }

    @Override
    public int getAttendanceType() {
        return userInfo.getAttendanceType();
    }

    @Override
    public int getTimeSlotId() {
        // The id of whatever time slot the repository, built from the user's slots, reports as
        // current when this is called.
        return TimeSlotRepository.getInstance(userInfo.getTimeSlots()).getCurrentTimeSlot().id;
    }

    @Override
    protected void onDestroy() {
        // The presenter is told before the activity itself is torn down.
        presenter.onDestory();
        super.onDestroy();
    }
}
