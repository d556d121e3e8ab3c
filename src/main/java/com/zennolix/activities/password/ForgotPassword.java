/*
 * Shows a panel where the user enters a school code and user name, checks that neither is empty,
 * and passes them to ApiRequest.forgotPassword. While the request runs, the submit button is
 * disabled and the loader is shown. The reply's "message" appears as a toast. Back, by button or
 * through handleBackPress, hands the trimmed inputs to the Login activity's fillCredentials with
 * an empty password.
 */
package com.zennolix.activities.password;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zennolix.R;
import com.zennolix.activities.login.Login;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import org.json.JSONObject;

/**
 * Login's second panel: sends the user name to users/forgotPassword and shows the server's
 * answer. Back returns to the login panel with the school code and user name filled in.
 */
public class ForgotPassword extends Fragment {

    /**
     * Both inputs exist only after onCreateView has run, so setSchoolCode and setEmail must not be
     * called before that. emailInput holds the user name that is sent.
     */
    private EditText schoolCodeInput, emailInput;
    private View progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        schoolCodeInput = view.findViewById(R.id.fpSchoolCode);
        emailInput = view.findViewById(R.id.fpEmail);
        progressBar = view.findViewById(R.id.fpLoader);
        view.findViewById(R.id.fpSubmit).setOnClickListener(v -> sendRequest(v));
        view.findViewById(R.id.fpBack).setOnClickListener(v -> handleBackPress());
        return view;
    }

    public void setSchoolCode(String schoolCode) {
        schoolCodeInput.setText(schoolCode);
    }

    public void setEmail(String email) {
        emailInput.setText(email);
    }

    /**
     * Handles back only while this panel is shown.
     */
    public boolean handleBackPress() {
        // Returning false when there is no view or it is hidden lets the caller handle back
        // itself.
        if (getView() == null || !getView().isShown())
            return false;
        ((Login) requireActivity()).fillCredentials(schoolCodeInput.getText().toString().trim(), emailInput.getText().toString().trim(), "");
        return true;
    }

    private void sendRequest(View button) {
        String schoolCode = schoolCodeInput.getText().toString().trim();
        String userName = emailInput.getText().toString().trim();
        if (schoolCode.isEmpty()) {
            MessageUtils.showErrorMessage(requireContext(), R.string.please_enter_your_school_code);
            return;
        }
        if (userName.isEmpty()) {
            MessageUtils.showErrorMessage(requireContext(), R.string.please_enter_username);
            return;
        }
        // The button stays disabled until the reply arrives, so the request cannot be sent twice
        // at once.
        button.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        ApiRequest.forgotPassword(requireActivity(), schoolCode, userName, (success, result) -> {
            // The reply can arrive after the panel's view is gone; returning here keeps the
            // callback from touching destroyed views.
            if (getView() == null)
                return;
            button.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            // A failed request only restores the button and loader here.
            if (!success)
                return;
            try {
                // A reply that is not JSON, or has no "message", goes to the catch and shows the
                // internet error text instead.
                JSONObject response = new JSONObject((String) result);
                MessageUtils.showToastMessage(requireContext(), response.getString("message"));
            } catch (Exception e) {
                MessageUtils.showToastMessage(requireContext(), getString(R.string.internet_error));
            }
        });
    }
}
