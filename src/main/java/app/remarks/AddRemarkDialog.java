/*
 * Shows a student's name from the arguments with a remark field and Add and Cancel buttons. Add
 * stays disabled until the field holds non-blank text. A tap on Add sends the session id, mobile
 * number and typed remark to the registered listener, then closes the dialog. Callers must set the
 * "student_name", "student_session_id" and "mobile_no" arguments, and call setListener before Add
 * is tapped.
 */
package app.remarks;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import app.ui.style.FontCache;

public class AddRemarkDialog extends DialogFragment {
    /**
     * Set only through setListener; the Add handler checks it for null, so with no listener Add
     * just closes the dialog.
     */
    private AddRemarkListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The title bar goes before the view is set as the dialog's content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.add_remark_alert, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog().getWindow();
        if(window != null) {
            // Stretches the window to the full screen width. The transparent background lets the
            // layout draw its own frame.
            window.getAttributes().width = getResources().getDisplayMetrics().widthPixels;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The floating label uses the regular font and the typed text uses the bold one, both from
        // the shared FontCache.
        TextInputLayout tiLay = view.findViewById(R.id.tiLay);
        tiLay.setTypeface(FontCache.getInstance(getContext()).regularFont);

        TextInputEditText inputRemark = view.findViewById(R.id.inputRemark);
        inputRemark.setTypeface(FontCache.getInstance(getContext()).boldFont);

        MyTextView tvAdd = view.findViewById(R.id.tvAdd);

        // The arguments must be set before the view is created. The click handler captures this
        // bundle and reads the session id and mobile number only at click time.
        Bundle arguments = getArguments();
        MyTextView tvName = view.findViewById(R.id.tvName);
        tvName.setText(arguments.getString("student_name"));

        // Only allow adding once a non-blank remark has been typed
        inputRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The trim check decides the state. For example, "   " has length 3 but trims to
                // empty, so Add stays unclickable at alpha 0.5.
                if (s.length() > 0 && !s.toString().trim().isEmpty()) {
                    tvAdd.setClickable(true);
                    tvAdd.setAlpha(1.0F);
                } else {
                    tvAdd.setClickable(false);
                    tvAdd.setAlpha(0.5F);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first stops a second quick tap from submitting the same
                // remark twice before the dialog is gone.
                v.setClickable(false);
                // The remark is sent as typed, with any surrounding spaces; the trim above only
                // controls whether Add is enabled.
                if (listener != null)
                    listener.submit(arguments.getString("student_session_id"), arguments.getString("mobile_no"),
                            inputRemark.getText().toString());
                // Allowing state loss lets the dialog close even if the host has already saved its
                // instance state.
                dismissAllowingStateLoss();
            }
        });
        // The watcher runs only when the text changes, so Add starts unclickable here. Only
        // clickability is set; the half alpha first appears after an edit leaves the field blank.
        tvAdd.setClickable(false);

        view.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
    }

    public void setListener(AddRemarkListener listener) {
        this.listener = listener;
    }

    public interface AddRemarkListener {
        void submit(String student_session_id, String mobile_no, String remark);
    }
}
