/*
 * Handles the reply to the delete request. It always hides the row's progress overlay and
 * re-enables the screen's events first, then slides the row out on success. A reply with success
 * false shows the server's message, while a failed request or an unparsable reply falls through to
 * a generic error toast.
 */
package com.zennolix.activities.creation;

import android.view.View;

import com.zennolix.R;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import org.json.JSONObject;

class DeleteResponseListener implements ApiRequest.ApiRequestListener {

    final ConfirmDeleteListener confirmDeleteListener;

    DeleteResponseListener(ConfirmDeleteListener confirmDeleteListener){
        this.confirmDeleteListener = confirmDeleteListener;
    }

    @Override
    public void result(boolean success, Object result) {
        confirmDeleteListener.holder.progressFrame.setVisibility(View.GONE);
        confirmDeleteListener.deleteRequestListener.homework.enableEvents();
        if(success){
            try{
                JSONObject response = new JSONObject((String)result);
                if(response.getBoolean("success")) {
                    // Slides the row left by its own width over 300 ms; the entry leaves the list
                    // only when SlideOutEndListener sees the animation end.
                    confirmDeleteListener.holder.itemView.animate()
                            .translationX(-confirmDeleteListener.holder.itemView.getWidth())
                            .setListener(new SlideOutEndListener(this))
                            .setDuration(300)
                            .start();
                }
                else {
                    MessageUtils.showToast(confirmDeleteListener.deleteRequestListener.homework.mContext, response.getString("message"));
                }
                // Returning here limits the generic error toast to the failed-request and
                // exception paths.
                return;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        MessageUtils.showToast(confirmDeleteListener.deleteRequestListener.homework.mContext, R.string.internet_error);
    }
}
