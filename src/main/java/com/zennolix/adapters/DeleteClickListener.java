/*
 * Handles a tap on an activity row's delete icon. After ViewUtils.handleViewClick, it continues
 * only when the adapter is deletable or the entry's isDelete is 1. It shows an error when there is
 * no network and otherwise asks for confirmation in a cancellable dialog. Confirming passes this
 * listener to DeleteConfirmListener, and the listeners that follow read its adapter, entry,
 * context, holder and position fields.
 */
package com.zennolix.adapters;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zennolix.R;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.NetworkUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import app.core.utils.ViewUtils;
import app.core.utils.MessageUtils;

class DeleteClickListener implements View.OnClickListener {

    final AlmanacAdapter2 adapter;
    final Almanac almanac;
    final Context context;
    final AlmanacAdapter2.AlmanacViewHolder holder;
    /**
     * This is the adapter position at bind time, later used as the index removed from the host
     * list, so the list must not shift between bind and removal.
     */
    final int position;

    DeleteClickListener(AlmanacAdapter2 adapter, Almanac almanac, Context context,
                        AlmanacAdapter2.AlmanacViewHolder holder, int position) {
        this.adapter = adapter;
        this.almanac = almanac;
        this.context = context;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ViewUtils.handleViewClick(v);
        if (adapter.deletable || almanac.isDelete == 1) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                MessageUtils.showError(context, R.string.internet);
            } else {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                builder.title(R.string.delete_activity);
                builder.content(R.string.delete_activity_msg);

                builder.cancelable(true);
                builder.buttonRippleColor(ContextCompat.getColor(context, R.color.gray_737373));
                builder.positiveText("Delete");
                builder.onPositive(new DeleteConfirmListener(this));
                builder.negativeText("Cancel");
                builder.show();
            }
        }
    }

}
