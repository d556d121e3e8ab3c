/*
 * Shows the students of one class for a chosen paper and exam category, and lets the user enter
 * marks, grades and remarks, then submit them through StudentMarkPresenter. onCreate takes the
 * specification and exam categories from the saved state or the intent. It then builds the views,
 * toolbar and adapter, and asks the presenter for students only when no restored list exists. As
 * the AddMarkView, the activity exposes the shared students list, progress and submit controls and
 * adapter refreshes to the presenter. Every change of paper, exam or template goes through
 * resetMarks, which empties the list and fetches it again for the new selection.
 */
package com.zennolix.activities.AddMark;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.StudentMarkAdapter;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ClassStudent;
import com.zennolix.models.ExamCategory;
import com.zennolix.models.ExamSkill;
import com.zennolix.models.Paper;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.remarks.ViewMarkRemarkDialog;
import app.ui.style.FontCache;
import app.updates.EditFieldsDialog;
import app.core.utils.DialogUtils;
import app.core.utils.MessageUtils;
import app.ui.utils.SpacingItemDecoration;
import app.core.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The presenter reaches the UI only through the AddMarkView methods below and through getActivity.
 */
public class AddStudentMark extends BaseActivity implements AddMarkView {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private MyTextView submitButton;
    private BottomSheetDialog bottomSheet;
    private CheckBox gradeCheckBox;
    private StudentMarkAdapter adapter;
    /**
     * Filled by the presenter through getStudents and saved whole in onSaveInstanceState.
     * resetMarks clears this object in place, so anything holding the same reference sees it
     * empty.
     */
    private ArrayList<ClassStudent> students = new ArrayList<>();
    /**
     * paperIndex indexes spec.getPapers() and examIndex indexes examCategories. Both start at 0,
     * so neither list may be empty. Both are written to the saved state and restored after
     * recreation.
     */
    private int paperIndex = 0;
    private int examIndex = 0;
    private MyTextView examLabel;
    Specification spec;
    private ArrayList<ExamCategory> examCategories;
    /**
     * The grade and remark columns are shown only when these flags equal 1. They are set by
     * setGradeMode and setRemarkMode, and any other value counts as off.
     */
    private int showGrades = 0;
    private int showRemarks = 0;
    private MyTextView templateLabel;
    private Toolbar toolbar;
    private StudentMarkPresenter presenter;

    @Override
    public void setRemarkMode(int value) {
        showRemarks = value;
    }

    /**
     * Setting elevation is limited to API 21 and above because View.setElevation does not exist
     * earlier. The navigation arrow and the system back both end in onBackPressed.
     */
    public void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            toolbar.setElevation(BaseActivity.sizes.scaleWidth(20));
        }
        toolbar.setTitle(R.string.students);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Builds "<prefix><class>[-<section>], <paper>". For example, class "5", section "A" and paper
     * "Maths" give "Class 5-A, Maths". An empty section, or the literal text "null" in any case,
     * drops the "-section" part. paperIndex must be a valid position in the paper list.
     */
    public void updateTitle() {
        String extra = (TextUtils.isEmpty(spec.getSection()) || spec.getSection().equalsIgnoreCase("null")) ? spec.getClassName() : spec.getClassName() + "-" + spec.getSection();
        toolbar.setTitle(classPrefix() + extra + ", " + spec.getPapers().get(paperIndex).getName());
    }

    /**
     * Only one sheet can be open at a time; a second call while it shows does nothing. Rows come
     * from the paper list through ArrayAdapter, which labels each row with the Paper's toString.
     */
    public void showFilterSheet() {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = view.findViewById(R.id.mBottomList);
        ArrayAdapter adapter = new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, spec.getPapers());
        listView.setAdapter(adapter);
        MyTextView cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomSheet != null && bottomSheet.isShowing())
                    bottomSheet.dismiss();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (bottomSheet != null && bottomSheet.isShowing())
                    bottomSheet.dismiss();
                // Picking the paper already selected only closes the sheet, with no reload; a
                // different paper replaces paperIndex and refetches.
                if (paperIndex != i) {
                    paperIndex = i;
                    resetMarks();
                }
            }
        });
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(view);
        bottomSheet.show();
    }

    /**
     * Clearing and refreshing before the fetch removes the previous selection's rows while the new
     * request runs. If the device is offline, loadStudents does not fetch, so the list stays
     * empty.
     */
    private void resetMarks() {
        students.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            System.gc();
        }
        loadStudents();
    }

    /**
     * This only ever checks the box and never unchecks it. Checking it fires onGradeToggled, which
     * turns on the grade column in the adapter, so setGUI must have run first.
     */
    @Override
    public void setGradeMode(int value) {
        showGrades = value;
        if (isGradeMode()) {
            gradeCheckBox.setChecked(true);
        }
    }

    @Override
    public void showRemarkDialog(ClassStudent student) {
        FragmentManager manager = getSupportFragmentManager();
        // Any earlier remark dialog under the same tag is removed first, so at most one is
        // attached when the new one is shown.
        Fragment frag = manager.findFragmentByTag(ViewMarkRemarkDialog.class.getName());
        if (frag != null) {
            manager.beginTransaction().remove(frag).commit();
        }
        ViewMarkRemarkDialog ad = new ViewMarkRemarkDialog();
        ad.setListener(new ViewMarkRemarkDialog.DetailsListener() {
            @Override
            public void save(String marks, String grade, String remark, String totalMarks) {
                // Edits are written straight into the passed student object; its row goes with the marks.
                student.marksheetRemarks = marks;
                student.promotedRemarks = grade;
                student.totalAttendance = remark;
                student.totalWorkingDays = totalMarks;
                // Marks the student as edited. Nothing is sent here; the changed values travel
                // with the student when marks are submitted.
                student.setUpdated(true);
            }
        });
        Bundle args = new Bundle();
        args.putParcelable(ClassStudent.class.getName(), student);
        ad.setArguments(args);
        ad.show(manager, ViewMarkRemarkDialog.class.getName());
    }

    /**
     * The title is refreshed even when offline, so it always names the current paper. The request
     * is keyed by specification id, the selected paper's id and the selected exam category's id.
     */
    @Override
    public void loadStudents() {
        updateTitle();
        if (NetworkUtils.isConnected(mContext)) {
            presenter.getStudentsList(spec.getId(), spec.getPapers().get(paperIndex).getId(), examCategories.get(examIndex).getId());
        } else {
            MessageUtils.show(mContext, R.string.internet);
        }
    }

    @Override
    public boolean isRemarkMode() {
        return showRemarks == 1;
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Events stay disabled until the request answers. The passed label is then made clickable and
     * fully opaque again whether the call succeeded or not.
     */
    @Override
    public void loadExamSkills(ClassStudent student, MyTextView examSkillsLbl, ProgressBar progressBar) {
        disableEvents();
        progressBar.setVisibility(View.VISIBLE);
        ApiRequest.getExamSkills(mContext, student, userInfo, presenter, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object json) {
                progressBar.setVisibility(View.GONE);
                examSkillsLbl.setClickable(true);
                examSkillsLbl.setAlpha(1f);
                AddStudentMark.this.enableEvents();
                if (success) {
                    try {
                        // The response must be a String holding an object with a boolean "success"
                        // and a "result" array. A missing key or a non-String value throws, and
                        // the exception is only logged, so no dialog opens.
                        JSONObject jsonObject = new JSONObject((String) json);
                        if (jsonObject.getBoolean("success")) {
                            ArrayList<ExamSkill> fields = new ArrayList<>();
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                // Each entry must carry id, name, obtained_grade, skillsCategory
                                // and type; one missing field aborts the whole list.
                                fields.add(new ExamSkill(object.getInt("id"), object.getString("name"), object.getString("obtained_grade"),
                                        object.getString("skillsCategory"), object.getString("type")));
                            }
                            SkillsDialog skillsDialog = new SkillsDialog();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable(ClassStudent.class.getName(), student);
                            bundle.putParcelableArrayList("Fields", fields);
                            skillsDialog.setArguments(bundle);
                            // The dialog is tagged with EditFieldsDialog's class name, not
                            // SkillsDialog's.
                            skillsDialog.show(AddStudentMark.this.getSupportFragmentManager(), EditFieldsDialog.class.getName());
                        } else {
                            MessageUtils.showText(mContext, jsonObject.getString("message"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    MessageUtils.show(mContext, R.string.internet_error);
                }
            }
        });
    }

    /**
     * Submission is offered only when at least one student has a mark, grade or remark. Other open
     * dialogs are dismissed before the confirmation appears.
     */
    private void onSubmitClicked(View view) {
        if (hasAnyMarks()) {
            DialogUtils.dismissDialogs(mContext);
            new AlertDialog.Builder(mContext)
                    .setTitle("Mark Submission?")
                    .setMessage("Do you want to submit marks.")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Connectivity is checked when "Yes" is pressed, not when the button
                            // is clicked. The presenter gets the currently selected exam category,
                            // the specification and the selected paper.
                            if (NetworkUtils.isConnected(mContext)) {
                                presenter.submitMarks(examCategories.get(examIndex), spec, spec.getPapers().get(paperIndex));
                            } else {
                                MessageUtils.show(mContext, R.string.internet);
                            }
                        }
                    }).create().show();
        } else {
            MessageUtils.showText(mContext, "Please enter marks.");
        }
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setSubmitVisibility(int visibility) {
        submitButton.setVisibility(visibility);
    }

    @Override
    public BaseActivity getActivity() {
        return this;
    }

    @Override
    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public ArrayList<ClassStudent> getStudents() {
        return students;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_attandence);
        // Any exception during setup, including a null exam list, is logged and closes the screen
        // through onBackPressed.
        try {
            presenter = new StudentMarkPresenter(this);
            if (savedInstanceState != null) {
                spec = savedInstanceState.getParcelable("specification");
                // The restored lists are read back with getSerializable, matching
                // onSaveInstanceState. A fresh start instead reads the exam categories as a
                // parcelable list extra.
                examCategories = (ArrayList<ExamCategory>) savedInstanceState.getSerializable("exam_categories");
                students = (ArrayList<ClassStudent>) savedInstanceState.getSerializable("students");
                paperIndex = savedInstanceState.getInt("position");
                examIndex = savedInstanceState.getInt("exam_index");
            } else {
                spec = getIntent().getParcelableExtra("specification");
                examCategories = getIntent().getParcelableArrayListExtra("exam_categories");
            }
            // This check must run before setGUI, which reads examCategories.get(examIndex). With
            // no exam categories the screen closes before any view is wired.
            if (examCategories.size() < 1) {
                MessageUtils.show(this, R.string.exam_list_not_found);
                onBackPressed();
                return;
            }
            setGUI();
            setupToolbar();
            setAdapter();
            // After recreation with a restored, non-empty list, no request is made, so entered
            // values survive rotation. An empty list, as on a first launch, triggers a fetch.
            if (students.size() < 1) {
                loadStudents();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.t_attendance_filter, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The presenter is told first, while the activity is still intact.
        presenter.onDestory();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.filter) {
            showFilterSheet();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back. Saving the students list keeps
        // unsubmitted entries across recreation.
        outState.putInt("position", paperIndex);
        outState.putInt("exam_index", examIndex);
        outState.putParcelable("specification", spec);
        outState.putSerializable("students", students);
        outState.putSerializable("exam_categories", examCategories);
    }

    /**
     * The tapped view is made unclickable so repeated taps cannot stack dialogs; the dismiss
     * listener makes it clickable again. Because the dialog is not cancelable, only Cancel or a
     * choice closes it.
     */
    public void selectExam(final View pView) {
        pView.setClickable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_exam);
        CharSequence items[] = new CharSequence[examCategories.size()];
        for (int i = 0; i < examCategories.size(); i++) {
            items[i] = examCategories.get(i).getName();
        }
        builder.setSingleChoiceItems(items, examIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Unlike the paper sheet, choosing the exam already selected still clears and
                // reloads the list.
                examIndex = i;
                examLabel.setText(examCategories.get(examIndex).getName());
                dialogInterface.dismiss();
                resetMarks();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pView.setClickable(true);
            }
        });
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    public void selectTemplate(final View pView) {
        pView.setClickable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_teamplate);
        // Labels come from the presenter's template list. Its selected index starts as the checked
        // row, and -1 leaves no row checked.
        CharSequence items[] = new CharSequence[presenter.mTemplates.size()];
        for (int i = 0; i < presenter.mTemplates.size(); i++) {
            items[i] = presenter.mTemplates.get(i).name;
        }

        builder.setSingleChoiceItems(items, presenter.mSelectedTemplateIndex, (dialogInterface, i) -> {
            onTemplateSelected(dialogInterface, i);
        });

        builder.setOnDismissListener(dialog -> {
            pView.setClickable(true);
        });

        builder.setCancelable(false);
        // The positive button carries the cancel label and only closes the dialog; the negative
        // button clears the template.
        builder.setPositiveButton(R.string.cancel, null);
        builder.setNegativeButton(R.string.zm_bnt_clear, (dialogInterface, i) -> {
            onTemplateCleared(dialogInterface, i);
        });
        builder.create().show();
    }

    private void onTemplateSelected(DialogInterface dialogInterface, int i) {
        presenter.mSelectedTemplateIndex = i;
        templateLabel.setText(presenter.mTemplates.get(presenter.mSelectedTemplateIndex).name);
        dialogInterface.dismiss();
        resetMarks();
    }

    /**
     * A reload happens only if a template was selected. For example, clearing from index 2 sets -1
     * and refetches, while clearing when already at -1 only blanks the label.
     */
    private void onTemplateCleared(DialogInterface dialogInterface, int i) {
        int previousIndex = presenter.mSelectedTemplateIndex;
        presenter.mSelectedTemplateIndex = -1;
        templateLabel.setText("");
        if (previousIndex != -1) {
            resetMarks();
        }
    }

    /**
     * Both toggles redraw every row, because the flag changes how each row is bound, not just one
     * item.
     */
    private void onGradeToggled(CompoundButton compoundButton, boolean b) {
        adapter.setShowGrade(b);
        adapter.notifyDataSetChanged();
    }

    private void onRemarkToggled(CompoundButton compoundButton, boolean b) {
        adapter.setShowRemark(b);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called once from onCreate; calling it again would add a second spacing decoration and scroll
     * listener to the same RecyclerView.
     */
    public void setAdapter() {
        adapter = new StudentMarkAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpacingItemDecoration(mContext));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                // Hide the keyboard once the user starts dragging the list
                if (newState == 1) {
                    InputMethodManager imm = (InputMethodManager) AddStudentMark.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * gradeCheckBox is kept as a field because setGradeMode checks it later, while the remark box
     * is needed only here. The exam card and template card open their chooser dialogs, and the
     * submit view runs onSubmitClicked.
     */
    public void setGUI() {
        recyclerView = findViewById(R.id.recyclerview);
        progressBar = findViewById(R.id.mLProgressBar);
        CardView examLay = findViewById(R.id.examLay);
        CardView templateFilter = findViewById(R.id.templateFilter);
        findViewById(R.id.tDiv).setVisibility(View.VISIBLE);
        templateFilter.setVisibility(View.VISIBLE);
        int padding = getResources().getDimensionPixelSize(R.dimen.size_8);
        examLay.setContentPadding(padding, padding, padding, padding);
        examLay.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        templateLabel = findViewById(R.id.tvTemplate);
        examLabel = findViewById(R.id.tvExam);
        examLabel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        examLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewUtils.getTintedDrawable(mContext, R.drawable.icon_pencil, R.color.orange), null);
        // examIndex indexes examCategories, so this needs at least one exam category, which
        // onCreate checks first.
        examLabel.setText(examCategories.get(examIndex).getName());
        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener((v) -> {
            onSubmitClicked(v);
        });
        examLay.setOnClickListener(this::selectExam);
        templateFilter.setOnClickListener(this::selectTemplate);
        findViewById(R.id.llOptions).setVisibility(View.VISIBLE);
        findViewById(R.id.divider).setVisibility(View.VISIBLE);
        gradeCheckBox = findViewById(R.id.cbGrade);
        CheckBox remarkCheckBox = findViewById(R.id.cbRemark);
        gradeCheckBox.setTypeface(FontCache.getInstance(mContext).boldFont);
        remarkCheckBox.setTypeface(FontCache.getInstance(mContext).boldFont);

        gradeCheckBox.setOnCheckedChangeListener((b, value) -> {
            onGradeToggled(b, value);
        });

        remarkCheckBox.setOnCheckedChangeListener((b, value) -> {
            onRemarkToggled(b, value);
        });
    }

    /**
     * Returns true on the first student with any entry. A mark above -1 counts, so a mark of 0
     * with an empty grade and remark still counts, while -1 means no mark. A non-empty grade or
     * remark also counts.
     */
    public boolean hasAnyMarks() {
        for (ClassStudent student : students) {
            if (student.getMarks() > -1 || student.grade.length() > 0 || student.remark.length() > 0)
                return true;
        }
        return false;
    }

    @Override
    public boolean isGradeMode() {
        return showGrades == 1;
    }

    /**
     * Adds "Class " unless the name already starts with "Class". The check is case-sensitive:
     * "Class 5" gets nothing, "5" gets "Class ", and "class 5" gets "Class " too.
     */
    private String classPrefix() {
        boolean b = spec.getClassName().startsWith("Class");
        return b ? "" : "Class ";
    }
}
