/*
 * Finishes a delete after the slide-out animation by removing the entry at the stored position
 * from CreateHomework's list and notifying the adapter.
 */
package com.zennolix.activities.creation;

import android.animation.Animator;

import app.core.util.AnimatorEndListener;

class SlideOutEndListener extends AnimatorEndListener {

    final DeleteResponseListener deleteResponseListener;

    SlideOutEndListener(DeleteResponseListener deleteResponseListener){
        this.deleteResponseListener = deleteResponseListener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        deleteResponseListener.confirmDeleteListener.deleteRequestListener.homework.almanacs.remove(deleteResponseListener.confirmDeleteListener.position);
        deleteResponseListener.confirmDeleteListener.deleteRequestListener.homework.adapter.notifyItemRemoved(deleteResponseListener.confirmDeleteListener.position);

        // Rebinds every remaining row, from 0 up to the new size, because entries after the
        // removed one shifted down by one. Example: deleting index 2 of 5 rebinds rows 0 to 3.
        deleteResponseListener.confirmDeleteListener.deleteRequestListener.homework.adapter.notifyItemRangeChanged(0, deleteResponseListener.confirmDeleteListener.deleteRequestListener.homework.almanacs.size());

    }
}
