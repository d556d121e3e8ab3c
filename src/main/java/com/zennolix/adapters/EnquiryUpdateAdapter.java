/*
 * Shows a list of EnquiryField entries as labelled text fields and writes typed text back into
 * each field object. mode picks the list: 1 reads host.getFields() and any other value
 * host.getOtherFields(), and getItemCount makes the same choice so positions line up. Free-text
 * fields are edited in place, while dropdown and date fields are made non-focusable and change
 * only through the host's onFieldClicked or showDatePicker, reached by tapping the selection
 * overlay.
 */
package com.zennolix.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zennolix.R;
import com.zennolix.activities.addenquiry.EnquiryFieldCallbacks;
import com.zennolix.customViews.MyEditText;
import com.zennolix.models.EnquiryField;

import app.core.utils.ViewUtils;

public class EnquiryUpdateAdapter extends RecyclerView.Adapter<EnquiryUpdateAdapter.EnquiryUpdateViewHolder> {

    private int mode = 1;
    private EnquiryFieldCallbacks host;

    public EnquiryUpdateAdapter(EnquiryFieldCallbacks host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    /**
     * Does nothing for a field that isn't editable; when dropdown and datePicker are both 1, the
     * dropdown wins.
     */
    private void onItemClick(EnquiryField f, EnquiryUpdateViewHolder holder, View view) {
        if (f.editable == 1) {
            ViewUtils.hideKeyboard(view);
            if (f.dropdown == 1) {
                host.onFieldClicked(f, holder.editField);
            } else if (f.datePicker == 1) {
                host.showDatePicker(f, holder.editField);
            }
        }
    }

    @NonNull
    @Override
    public EnquiryUpdateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.enquiry_update_item_row, parent, false);
        return new EnquiryUpdateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EnquiryUpdateViewHolder holder, int position) {
        EnquiryField field = (mode == 1 ? host.getFields() : host.getOtherFields()).get(position);
        holder.editField.setHint(field.label);
        holder.inputLayout.setHint(field.label);
        holder.inputLayout.setHintEnabled(true);
        // The old watcher must come off before setText, or setting the new value would fire it and
        // copy this text into the field object the recycled row showed before.
        if (holder.watcher != null) {
            holder.editField.removeTextChangedListener(holder.watcher);
        }
        holder.editField.setText(field.textValue);

        if (field.dropdown == 1 || field.datePicker == 1) {
            // The overlay that catches taps is shown only for editable fields, so a read-only
            // dropdown or date field keeps its arrow icon but can't be opened.
            holder.selectionView.setVisibility(field.editable == 1 ? View.VISIBLE : View.GONE);
            holder.editField.setFocusableInTouchMode(false);
            holder.editField.setFocusable(false);
            holder.editField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_down_icon, 0);
        } else {
            holder.selectionView.setVisibility(View.GONE);
            holder.editField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // A plain field takes focus and typing only when editable is 1.
            holder.editField.setFocusableInTouchMode(field.editable == 1 ? true : false);
            holder.editField.setFocusable(field.editable == 1 ? true : false);
        }

        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only editable free-text fields are updated, and both textValue and value get the
                // trimmed text, so typing " abc " stores "abc".
                if (field.dropdown != 1 && field.editable != 0 && field.datePicker != 1) {
                    field.textValue = s.toString().trim();
                    field.value = s.toString().trim();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        holder.editField.addTextChangedListener(holder.watcher);

        // Set again on each bind so the click acts on the field this row shows now.
        holder.selectionView.setOnClickListener(view -> {
            onItemClick(field, holder, view);
        });
    }

    @Override
    public int getItemCount() {
        return (mode == 1 ? host.getFields() : host.getOtherFields()).size();
    }

    protected class EnquiryUpdateViewHolder extends RecyclerView.ViewHolder {

        private MyEditText editField;
        private TextInputLayout inputLayout;
        private View selectionView;
        private TextWatcher watcher;

        protected EnquiryUpdateViewHolder(@NonNull View itemView) {
            super(itemView);
            editField = itemView.findViewById(R.id.edtField);
            inputLayout = itemView.findViewById(R.id.txtLay);
            selectionView = itemView.findViewById(R.id.selView);
        }
    }
}
