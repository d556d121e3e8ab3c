package com.zennolix.activities.creation;

import android.view.View;

import androidx.annotation.NonNull;

import com.zennolix.adapters.HomeworkAdapter;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.ApiRequest;

import d.b.a.b;
import d.b.a.f_2;

/**
 * Confirm action of the delete dialog. It carries the row holder, entry and position captured when
 * the dialog opened.
 */
class ConfirmDeleteListener implements f_2.m {
    final DeleteRequestListener deleteRequestListener;
    final HomeworkAdapter.HomeworkViewHolder holder;
    final Almanac almanac;
    final int position;
    ConfirmDeleteListener(DeleteRequestListener homeworkListener, HomeworkAdapter.HomeworkViewHolder holder, Almanac almanac, int position) {
        this.deleteRequestListener = homeworkListener;
        this.holder = holder;
        this.almanac = almanac;
        this.position = position;
    }

    @Override
    public void a(@NonNull f_2 dialog, @NonNull b which) {
        // Events stay disabled until DeleteResponseListener re-enables them. The server delete is
        // keyed by the entry's serverId.
        holder.progressFrame.setVisibility(View.VISIBLE);
        deleteRequestListener.homework.disableEvents();
        ApiRequest.deleteActivity(deleteRequestListener.homework.mContext, deleteRequestListener.homework.userInfo, almanac.serverId, new DeleteResponseListener(this));
    }
}
