/*
 * Shows a non-cancelable declaration dialog with an optional name and address form, and posts the
 * accepted declaration to the server. The arguments bundle supplies the declaration text, role_id,
 * user_id and school_code. The text has newlines turned into line breaks and is rendered as HTML
 * whose links open through ACTION_VIEW. The accept click goes to a DeclarationAcceptListener built
 * from this fragment and the form views; submitDeclaration validates, then sendDeclaration checks
 * the network, disables both buttons and shows progress while ApiRequest.saveDeclaration runs,
 * restores them on the result, and on success notifies the listener and dismisses.
 */
package app.declaration.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.core.utils.MessageUtils;
import app.core.utils.ViewUtils;

public class DeclarationDialog extends DialogFragment {

    /**
     * onCreate passes this theme to setStyle.
     */
    @Override
    public int getTheme() {
        return R.style.AppTheme;
    }

    /**
     * Used without a null check on success, so setListener must be called before a submit can
     * succeed.
     */
    private DeclarationListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, getTheme());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_declaration, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back presses and outside touches do not close the dialog; only decline or a successful
        // submit do.
        setCancelable(false);

        if (getDialog().getWindow() != null) {
            // Alpha 0xDC gives a mostly opaque black backdrop behind the content.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#DC000000")));
        }

        MyTextView tvDeclaration = view.findViewById(R.id.tvDeclaration);
        // The arguments must hold a non-null declaration string. Newlines become <br> because HTML
        // collapses whitespace, so "a\nb" renders on two lines.
        String decHTML = getArguments().getString("declaration").replaceAll("\n", "<br>");
        setHtmlText(tvDeclaration, decHTML);

        MyTextView tvDecline = view.findViewById(R.id.tvDecline);
        MyTextView tvAccept = view.findViewById(R.id.tvAccept);
        ProgressBar mProgressBar = view.findViewById(R.id.mProgressBar);

        TextInputLayout nameLay = view.findViewById(R.id.nameLay);
        TextInputLayout addressLay = view.findViewById(R.id.addressLay);

        // Roles 5 and 9 submit without name and address
        if (getArguments().getInt("role_id") == 5 || getArguments().getInt("role_id") == 9) {
            nameLay.setVisibility(View.GONE);
            addressLay.setVisibility(View.GONE);
        }

        EditText name = view.findViewById(R.id.name);
        EditText address = view.findViewById(R.id.address);

        tvDecline.setOnClickListener(this::onDecline);
        // The listener receives this fragment together with every view that validation and
        // submission need.
        tvAccept.setOnClickListener(new DeclarationAcceptListener(this, tvDecline, tvAccept, mProgressBar, tvDeclaration, name, address, addressLay, nameLay));

        // Clears the field's error as soon as the user types, so the message from a failed
        // validation does not linger.
        name.addTextChangedListener(new ViewUtils.TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nameLay.setError(null);
            }
        });

        address.addTextChangedListener(new ViewUtils.TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                addressLay.setError(null);
            }
        });
    }

    /**
     * Disabling the view first keeps a second tap from firing another dismiss.
     */
    private void onDecline(View v) {
        v.setClickable(false);
        dismiss();
    }

    /**
     * Roles 5 and 9 send empty name and address. Otherwise name is checked before address, so only
     * the first missing field shows an error. A name of two spaces has length 2 but trims to 0 and
     * fails.
     */
    private void validateAndSubmit(MyTextView tvDecline, MyTextView tvAccept, ProgressBar mProgressBar,
                                   MyTextView tvDeclaration, EditText name, EditText address,
                                   TextInputLayout addressLay, TextInputLayout nameLay, View v) {
        String sName, sAddress, sDeclaration;

        if (getArguments().getInt("role_id") == 5 || getArguments().getInt("role_id") == 9) {
            sName = "";
            sAddress = "";
            sDeclaration = tvDeclaration.getText().toString().trim();
        } else {
            if (!(name.length() > 0 && name.getText().toString().trim().length() > 0)) {
                nameLay.setError("Name required");
                return;
            }

            if (!(address.length() > 0 && address.getText().toString().trim().length() > 0)) {
                addressLay.setError("Address required");
                return;
            }

            sName = name.getText().toString().trim();
            sAddress = address.getText().toString().trim();
            sDeclaration = tvDeclaration.getText().toString().trim();
        }

        // relation_type is always sent as an empty string.
        sendDeclaration(tvDecline, tvAccept, mProgressBar, sName, sAddress, "", sDeclaration);
    }

    /**
     * Both buttons are dimmed and disabled in the same way, so the order of the first two
     * arguments does not change behaviour.
     */
    private void sendDeclaration(MyTextView tvAccept, MyTextView tvDecline, ProgressBar mProgressBar,
                                 String name, String address, String relation_type, String declaration) {
        // When offline, a message is shown and no request is made; the buttons stay enabled.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            MessageUtils.showMessage(getContext(), R.string.internet);
            return;
        } else {
            tvAccept.setAlpha(0.3f);
            tvAccept.setClickable(false);
            tvDecline.setAlpha(0.3f);
            tvDecline.setClickable(false);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        ApiRequest.saveDeclaration(getActivity(), name, address, relation_type, declaration, getArguments().getInt("user_id"),
                getArguments().getInt("role_id"), getArguments().getString("school_code"), new ApiRequest.ApiRequestListener() {
                    @Override
                    public void result(boolean success, Object result) {
                        tvAccept.setAlpha(1f);
                        tvAccept.setClickable(true);
                        tvDecline.setAlpha(1f);
                        tvDecline.setClickable(true);
                        mProgressBar.setVisibility(View.GONE);

                        if (success) {
                            listener.onAccept();
                            dismiss();
                        }
                    }
                });
    }

    /**
     * The public entry point for the accept handler; it only forwards to validateAndSubmit.
     */
    public void submitDeclaration(MyTextView tvDecline, MyTextView tvAccept, ProgressBar mProgressBar,
                                  MyTextView tvDeclaration, EditText name, EditText address,
                                  TextInputLayout addressLay, TextInputLayout nameLay, View v) {
        validateAndSubmit(tvDecline, tvAccept, mProgressBar, tvDeclaration, name, address, addressLay, nameLay, v);
    }

    /**
     * Uses FROM_HTML_MODE_COMPACT on API 24 and above and the one-argument fromHtml below that,
     * then replaces each URLSpan with a clickable span.
     */
    protected void setHtmlText(TextView tv, String html) {
        CharSequence sequence;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sequence = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            sequence = Html.fromHtml(html);
        }
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        tv.setText(strBuilder);
        // Without LinkMovementMethod the TextView would not pass taps to ClickableSpan.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Copies the span's range and flags so the clickable span covers the same text. The URLSpan is
     * removed so only this handler runs, and exceptions such as a missing activity for the link
     * are caught and printed.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    public void setListener(DeclarationListener listener) {
        this.listener = listener;
    }

    /**
     * Called once the server reports that the declaration was saved.
     */
    public interface DeclarationListener {
        void onAccept();
    }
}
