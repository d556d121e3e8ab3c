/*
 * Handles the reply to the delete request, first hiding the progress bar and re-enabling screen
 * events whatever the outcome. When the call succeeds and its JSON has success set to true, the
 * row slides left by its own width over 300 ms, and AnimationEndListener then removes the entry.
 * When success is false, the server's message is shown instead.
 */
package com.zennolix.adapters;

import android.view.View;

import com.zennolix.R;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import org.json.JSONObject;

class DeleteResultListener implements ApiRequest.ApiRequestListener {

    final DeleteConfirmListener confirmListener;

    DeleteResultListener(DeleteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void result(boolean success, Object output) {

        confirmListener.clickListener.holder.progressBar.setVisibility(View.GONE);
        confirmListener.clickListener.adapter.host.getHomeScreen().enableEvents();

        if (success) {
            try {
                JSONObject jsonObject = new JSONObject((String) output);
                if (jsonObject.getBoolean("success")) {
                    confirmListener.clickListener.holder.itemView.animate()
                            .translationX(-confirmListener.clickListener.holder.itemView.getWidth())
                            .setListener(new AnimationEndListener(this))
                            .setDuration(300)
                            .start();
                } else {
                    MessageUtils.showMessage(confirmListener.clickListener.context, jsonObject.getString("message"));
                }
                // Returning here after either branch means the generic error below appears only
                // for a failed call, or for a reply that cannot be read as JSON or lacks the
                // expected keys.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        MessageUtils.showError(confirmListener.clickListener.context, R.string.internet_error);
    }

}
