package com.zennolix.adapters;

import android.view.View;

import androidx.annotation.NonNull;

import com.zennolix.networkOperations.ApiRequest;

import d.b.a.b;
import d.b.a.f_2;

/**
 * Starts the delete request for the entry's logId. DeleteResultListener later undoes the progress
 * bar and the disabled events.
 */
class DeleteConfirmListener implements f_2.m {

    final DeleteClickListener clickListener;

    DeleteConfirmListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void a(@NonNull f_2 dialog, @NonNull b which) {
        clickListener.holder.progressBar.setVisibility(View.VISIBLE);
        clickListener.adapter.host.getHomeScreen().disableEvents();
        ApiRequest.deleteActivity(clickListener.context, clickListener.adapter.host.getHomeScreen().userInfo,
                clickListener.almanac.logId, new DeleteResultListener(this));
    }

}
