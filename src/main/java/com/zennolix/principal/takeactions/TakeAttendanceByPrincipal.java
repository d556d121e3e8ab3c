/*
 * Hosts the principal's attendance fragment under a toolbar and hands it the role from the
 * launching intent.
 */
package com.zennolix.principal.takeactions;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.principal.impli.PrincipalAttendanceFragment;

/**
 * Holds the principal's attendance marking for the role in the "type" extra (6 students,
 * 4 teachers). RESULT_OK is set by the marking once attendance is saved.
 */
public class TakeAttendanceByPrincipal extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        // A missing extra means 4, so the screen defaults to teachers; the title below treats
        // every value other than 6 as teachers.
        int type = getIntent().getIntExtra("type", 4);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(type == 6 ? R.string.screens_student_attendance : R.string.screens_teacher_attendance);
        setSupportActionBar(toolbar);
        // This is non-null here because the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // On recreation the fragment manager restores the fragment itself, so adding another here
        // would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The fragment gets the same role under the same key.
            args.putInt("type", type);
            PrincipalAttendanceFragment fragment = new PrincipalAttendanceFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.flFragmentHost, fragment).commit();
        }
    }
}
