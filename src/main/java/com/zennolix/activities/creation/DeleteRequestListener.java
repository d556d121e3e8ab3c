/*
 * Handles the adapter's row action by asking the user to confirm deleting the entry. The confirm
 * button hands the holder, the entry and the position to ConfirmDeleteListener, which starts the
 * request. Offline, only a toast is shown and no dialog opens.
 */
package com.zennolix.activities.creation;

import androidx.core.content.ContextCompat;

import com.zennolix.R;
import com.zennolix.adapters.HomeworkAdapter;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.NetworkUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import app.core.utils.MessageUtils;

class DeleteRequestListener implements HomeworkAdapter.HomeworkListener {

    /**
     * Host screen reached by the whole delete chain for its context, user info, event switches,
     * list and adapter.
     */
    final CreateHomework homework;
    DeleteRequestListener(CreateHomework createHomework) {
        this.homework = createHomework;
    }

    @Override
    public void onItemAction(final HomeworkAdapter.HomeworkViewHolder holder, final int position, final Almanac almanac) {
        if(NetworkUtils.isConnected(homework.mContext)) {

            MaterialDialog.Builder builder = new MaterialDialog.Builder(homework.mContext);

            builder.title(R.string.delete_activity);
            builder.content(R.string.delete_activity_msg);

            // Dismissing the dialog, like tapping Cancel (which has no callback), deletes nothing.
            builder.cancelable(true);

            builder.buttonRippleColor(ContextCompat.getColor(homework.mContext, R.color.gray_737373));

            builder.positiveText("Delete");
            builder.onPositive(new ConfirmDeleteListener(this, holder, almanac, position));

            builder.negativeText("Cancel");
            builder.show();
        }
        else
            MessageUtils.showToast(homework.mContext,  R.string.internet);
    }
}
