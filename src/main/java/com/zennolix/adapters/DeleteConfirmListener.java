/*
 * Runs when the user confirms deletion. It shows the row's progress bar, disables events on the
 * host screen and sends the delete request with the entry's logId and the screen's user info.
 * DeleteResultListener receives the reply and hides the bar and re-enables events again.
 */
package com.zennolix.adapters;

import android.view.View;

import androidx.annotation.NonNull;

import com.zennolix.networkOperations.ApiRequest;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class DeleteConfirmListener implements MaterialDialog.SingleButtonCallback {

    final DeleteClickListener clickListener;

    DeleteConfirmListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        clickListener.holder.progressBar.setVisibility(View.VISIBLE);
        clickListener.adapter.host.getHomeScreen().disableEvents();
        ApiRequest.deleteActivity(clickListener.context, clickListener.adapter.host.getHomeScreen().userInfo,
                clickListener.almanac.logId, new DeleteResultListener(this));
    }

}
