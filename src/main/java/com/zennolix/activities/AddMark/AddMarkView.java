/*
 * Contract between the mark entry screen and StudentMarkPresenter: the presenter toggles progress,
 * the grade and remark modes and submit visibility through it, and reads the activity and the
 * student list.
 */
package com.zennolix.activities.AddMark;

import android.widget.ProgressBar;

import com.zennolix.activities.BaseActivity;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ClassStudent;

import java.util.ArrayList;

/**
 * The mark entry screen, as StudentMarkPresenter and StudentMarkAdapter drive it.
 */
public interface AddMarkView {
    void setRemarkMode(int value);

    void setGradeMode(int value);

    boolean isRemarkMode();

    boolean isGradeMode();

    void showRemarkDialog(ClassStudent student);

    void loadStudents();

    void loadExamSkills(ClassStudent student, MyTextView examSkillsLbl, ProgressBar progressBar);

    void showProgress();

    void hideProgress();

    void setSubmitVisibility(int visibility);

    BaseActivity getActivity();

    void notifyAdapter();

    /**
     * The presenter clears and refills this list in place, then calls notifyAdapter.
     */
    ArrayList<ClassStudent> getStudents();
}
