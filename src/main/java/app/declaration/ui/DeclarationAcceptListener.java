/*
 * Keeps the declaration dialog's views from construction and, on each tap, hands them with the
 * tapped view to DeclarationDialog.submitDeclaration. It reads no values itself and holds no state
 * beyond these references.
 */
package app.declaration.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.android.material.textfield.TextInputLayout;
import com.zennolix.customViews.MyTextView;

/**
 * Accept button of DeclarationDialog: hands the dialog's views to its submit path, which checks
 * the inputs and sends the declaration.
 */
class DeclarationAcceptListener implements View.OnClickListener {

    /**
     * The fields are held for as long as the listener is, so submitDeclaration sees the views'
     * text as it is at the time of the tap.
     */
    private final DeclarationDialog dialog;
    private final MyTextView tvDecline;
    private final MyTextView tvAccept;
    private final ProgressBar progressBar;
    private final MyTextView tvDeclaration;
    private final EditText name;
    private final EditText address;
    private final TextInputLayout addressLay;
    private final TextInputLayout nameLay;

    /**
     * Arguments are stored unchanged and passed on in the same order, with addressLay before
     * nameLay.
     */
    DeclarationAcceptListener(DeclarationDialog dialog, MyTextView tvDecline, MyTextView tvAccept, ProgressBar progressBar,
                              MyTextView tvDeclaration, EditText name, EditText address,
                              TextInputLayout addressLay, TextInputLayout nameLay) {
        this.dialog = dialog;
        this.tvDecline = tvDecline;
        this.tvAccept = tvAccept;
        this.progressBar = progressBar;
        this.tvDeclaration = tvDeclaration;
        this.name = name;
        this.address = address;
        this.addressLay = addressLay;
        this.nameLay = nameLay;
    }

    @Override
    public void onClick(View v) {
        // The tapped view v goes last, after the stored views.
        dialog.submitDeclaration(tvDecline, tvAccept, progressBar, tvDeclaration, name, address, addressLay, nameLay, v);
    }
}
