package com.zennolix.activities.creation;

import androidx.core.content.ContextCompat;

import com.zennolix.R;
import com.zennolix.adapters.HomeworkAdapter;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.NetworkUtils;

import d.b.a.f_2;

import app.almanac.utils.MessageUtils;

/**
 * Row action handler set on the adapter; it asks for confirmation before anything is deleted.
 */
class DeleteRequestListener implements HomeworkAdapter.HomeworkListener {

    final CreateHomework homework;
    DeleteRequestListener(CreateHomework createHomework) {
        this.homework = createHomework;
    }

    @Override
    public void onItemAction(final HomeworkAdapter.HomeworkViewHolder holder, final int position, final Almanac almanac) {
        // When offline, only a toast is shown and no dialog opens.
        if(NetworkUtils.isConnected(homework.mContext)) {

            f_2.d_2 builder = new f_2.d_2(homework.mContext);

            builder.z(R.string.delete_activity);
            builder.f(R.string.delete_activity_msg);

            builder.d(true);

            builder.c(ContextCompat.getColor(homework.mContext, R.color.gray_737373));

            builder.x("Delete");
            // The holder and position given here are reused after the server confirms, for the
            // slide-out and the list removal.
            builder.t(new ConfirmDeleteListener(this, holder, almanac, position));

            builder.r("Cancel");
            builder.y();
        }
        else
            MessageUtils.showToast(homework.mContext,  R.string.internet);
    }
}
