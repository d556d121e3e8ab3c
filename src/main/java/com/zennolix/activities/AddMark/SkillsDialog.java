/*
 * Dialog that edits one student's exam skill grades: onViewCreated builds an input per skill from
 * the arguments, and Save copies the trimmed texts back into the skill objects and sends them with
 * ApiRequest.updateExamSkills. The dialog closes only when the reply's success is true; otherwise
 * it stays open for another try.
 */
package com.zennolix.activities.AddMark;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.zennolix.R;
import com.zennolix.models.ClassStudent;
import com.zennolix.models.ExamSkill;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Grades of one student's skills ("Fields", with the student under ClassStudent's class name):
 * a box per skill, labelled with its category, and Save sending the grades.
 */
public class SkillsDialog extends DialogFragment {

    /**
     * Filled in the same order as the skills list, so inputs.get(i) belongs to skills.get(i) when
     * Save copies the grades back.
     */
    private final ArrayList<EditText> inputs = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_edit_fields, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        ArrayList<ExamSkill> skills = getArguments().getParcelableArrayList("Fields");
        ClassStudent student = getArguments().getParcelable(ClassStudent.class.getName());

        // This dialog shows no photo, so the layout's photo view is hidden.
        root.findViewById(R.id.ivEditPhoto).setVisibility(View.GONE);
        ProgressBar progressBar = root.findViewById(R.id.pbEditFields);
        LinearLayout container = root.findViewById(R.id.llEditFields);
        for (ExamSkill skill : skills) {
            TextInputLayout layout = new TextInputLayout(requireContext());
            EditText input = new EditText(requireContext());
            // Hint example: category "Reading" and name "Fluency" give "Reading - Fluency".
            input.setHint(skill.skillsCategory + " - " + skill.name);
            input.setText(skill.obtainedGrade);
            layout.addView(input);
            container.addView(layout);
            inputs.add(input);
        }
        root.findViewById(R.id.tvEditCancel).setOnClickListener(v -> dismiss());
        root.findViewById(R.id.tvEditSave).setOnClickListener(button -> {
            for (int i = 0; i < skills.size(); i++)
                skills.get(i).obtainedGrade = inputs.get(i).getText().toString().trim();
            // Disabling the button while the request runs stops a second tap from sending the
            // grades twice.
            button.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            ApiRequest.updateExamSkills(requireActivity(), skills, student, (success, response) -> {
                // The reply can arrive after the dialog is dismissed; without this check
                // requireContext below would throw.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                button.setEnabled(true);
                try {
                    JSONObject json = new JSONObject((String) response);
                    MessageUtils.showText(requireContext(), json.optString("message", ""));
                    // A failed save keeps the dialog open with the button enabled again, so the
                    // entered grades can be corrected and resent.
                    if (json.getBoolean("success"))
                        dismiss();
                } catch (Exception e) {
                    // A reply that is not JSON or lacks success is reported as a network error.
                    e.printStackTrace();
                    MessageUtils.show(requireContext(), R.string.internet_error);
                }
            });
        });
    }
}
