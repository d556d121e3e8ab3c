/*
 * Runs the server-side delete once the user confirms it in the dialog that DeleteRequestListener
 * builds. It carries the row's view holder, the entry and its adapter position.
 * DeleteResponseListener and SlideOutEndListener reach back through this object to hide the row's
 * progress overlay and to remove that position from the list once the request returns.
 */
package com.zennolix.activities.creation;

import android.view.View;

import androidx.annotation.NonNull;

import com.zennolix.adapters.HomeworkAdapter;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.ApiRequest;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class ConfirmDeleteListener implements MaterialDialog.SingleButtonCallback {
    final DeleteRequestListener deleteRequestListener;
    final HomeworkAdapter.HomeworkViewHolder holder;
    final Almanac almanac;
    /**
     * Adapter position captured when the dialog was opened; SlideOutEndListener removes the entry
     * at this index from CreateHomework's list.
     */
    final int position;
    ConfirmDeleteListener(DeleteRequestListener homeworkListener, HomeworkAdapter.HomeworkViewHolder holder, Almanac almanac, int position) {
        this.deleteRequestListener = homeworkListener;
        this.holder = holder;
        this.almanac = almanac;
        this.position = position;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // Events stay disabled until DeleteResponseListener re-enables them. The server delete is
        // keyed by the entry's logId.
        holder.progressFrame.setVisibility(View.VISIBLE);
        deleteRequestListener.homework.disableEvents();
        ApiRequest.deleteActivity(deleteRequestListener.homework.mContext, deleteRequestListener.homework.userInfo, almanac.logId, new DeleteResponseListener(this));
    }
}
