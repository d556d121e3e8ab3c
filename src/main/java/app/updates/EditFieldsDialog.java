/*
 * Builds an editing form from the "Fields" argument: one hinted text box per field, plus a round
 * picture for a field whose key mentions image, photo or avatar. Tapping that picture asks the
 * UpdatesView for photo options. The inputs list runs parallel to fields, with null in each photo
 * slot, so save can copy each box back by index. The host must call setView and setResultListener
 * before the user taps the photo or saves, and reports the picked file and the uploaded address
 * through setImageFile and setImageUrl. On a successful save the dialog also sends any new photo
 * address, hands the edited copies to the listener and closes.
 */
package app.updates;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.zennolix.R;
import com.zennolix.models.StudentKeyValue;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Edits one student record ("Fields" argument): a text box per field and, for the photo field, a
 * picture that the screen behind can replace (its upload ends in setImageUrl). Save sends the
 * fields and, when the photo changed, the new photo; the result listener then gets the edited
 * fields.
 */
public class EditFieldsDialog extends DialogFragment {

    /**
     * Receives the saved fields.
     */
    public interface ResultListener {
        void onResult(ArrayList<StudentKeyValue> fields);
    }

    /**
     * Host screen, used for the photo options and, after a successful save with a new photo, for
     * its home screen's user info.
     */
    private UpdatesView view;
    private ResultListener resultListener;
    private ArrayList<StudentKeyValue> fields;
    /**
     * Entry i is field i's text box, or null for a photo field, so save can pair boxes and fields
     * by position.
     */
    private final ArrayList<EditText> inputs = new ArrayList<>();
    private ImageView photoView;
    private ProgressBar progressBar;
    /**
     * Null until an upload reports its address; while it is null, save keeps the photo field's
     * loaded value.
     */
    private String newImageUrl;

    public void setView(UpdatesView view) {
        this.view = view;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Shows the picked photo while it uploads.
     */
    public void setImageFile(File file) {
        // The picture is found only in onViewCreated, so a file that arrives earlier is not shown.
        if (photoView != null)
            Glide.with(this).load(file).circleCrop().into(photoView);
    }

    /**
     * The uploaded photo's address, saved with the record.
     */
    public void setImageUrl(String url) {
        newImageUrl = url;
    }

    /**
     * Does nothing until onViewCreated has found the progress bar.
     */
    public void setProgressVisibility(int visibility) {
        if (progressBar != null)
            progressBar.setVisibility(visibility);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_edit_fields, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        fields = new ArrayList<>();
        // The dialog edits copies, so a cancelled edit leaves the record as it was.
        for (StudentKeyValue field : getArguments().<StudentKeyValue>getParcelableArrayList("Fields"))
            fields.add(new StudentKeyValue(field.key, field.value));

        photoView = root.findViewById(R.id.ivEditPhoto);
        progressBar = root.findViewById(R.id.pbEditFields);
        LinearLayout container = root.findViewById(R.id.llEditFields);
        String photo = null;
        for (StudentKeyValue field : fields) {
            // The key match is a case-insensitive substring test, so keys such as "ProfileImage"
            // or "PHOTO_URL" count as the photo. Its value is kept and a null placeholder keeps
            // inputs aligned with fields.
            if (field.key.toLowerCase().contains("image") || field.key.toLowerCase().contains("photo") || field.key.toLowerCase().contains("avatar")) {
                photo = field.value;
                inputs.add(null);
                continue;
            }
            TextInputLayout layout = new TextInputLayout(requireContext());
            EditText input = new EditText(requireContext());
            input.setHint(UpdatesFragment.getLabel(field.key));
            input.setText(field.value);
            layout.addView(input);
            container.addView(layout);
            inputs.add(input);
        }
        // With several photo fields, the last one's value decides. A photo field whose value is
        // null hides the picture and gives it no tap handler, as if there were no photo field.
        if (photo == null) {
            photoView.setVisibility(View.GONE);
        } else {
            // An empty address leaves the picture as inflated but still lets the user pick a new
            // one.
            if (!TextUtils.isEmpty(photo))
                Glide.with(this).load(photo).circleCrop().into(photoView);
            photoView.setOnClickListener(v -> view.showPhotoOptions());
        }
        // Cancel drops the copies, so the fields in the arguments keep their values.
        root.findViewById(R.id.tvEditCancel).setOnClickListener(v -> dismiss());
        root.findViewById(R.id.tvEditSave).setOnClickListener(this::save);
    }

    private void save(View button) {
        // Each text box is copied back trimmed. A photo field takes the uploaded address only when
        // one has arrived.
        for (int i = 0; i < fields.size(); i++) {
            if (inputs.get(i) != null)
                fields.get(i).value = inputs.get(i).getText().toString().trim();
            else if (newImageUrl != null)
                fields.get(i).value = newImageUrl;
        }
        // Keeps a second tap from sending the same save again until the reply comes back.
        button.setEnabled(false);
        setProgressVisibility(View.VISIBLE);
        ApiRequest.updateStudentDetail(requireActivity(), fields, (success, response) -> {
            // A reply that arrives after the dialog has gone is dropped, because requireContext
            // and dismiss need an attached fragment.
            if (!isAdded()) return;
            setProgressVisibility(View.GONE);
            button.setEnabled(true);
            try {
                JSONObject json = new JSONObject((String) response);
                if (json.getBoolean("success")) {
                    // The photo address goes out as a separate request whose reply is ignored; the
                    // listener and dismiss do not wait for it.
                    if (newImageUrl != null)
                        ApiRequest.updateProfilePic(requireActivity(), view.getHomeScreen().userInfo, newImageUrl, (ok, reply) -> {
                        });
                    resultListener.onResult(fields);
                    dismiss();
                } else {
                    // Shows the server's message, or the generic error text when the reply has no
                    // "message".
                    MessageUtils.showMessage(requireContext(), json.optString("message", getString(R.string.internet_error)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                MessageUtils.showMessage(requireContext(), getString(R.string.internet_error));
            }
        });
    }
}
