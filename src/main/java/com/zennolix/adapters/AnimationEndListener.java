/*
 * Runs when the delete slide-out animation ends. It removes the deleted entry from the host list
 * at the position captured at bind time and reports the removal to the adapter. It then rebinds
 * every remaining row so the positions their listeners hold match the shifted list. When the list
 * becomes empty, it shows the no-record view and hides the RecyclerView.
 */
package com.zennolix.adapters;

import android.animation.Animator;
import android.view.View;

import app.core.util.AnimatorEndListener;

class AnimationEndListener extends AnimatorEndListener {

    final DeleteResultListener resultListener;

    AnimationEndListener(DeleteResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        DeleteClickListener deleteClickListener = resultListener.confirmListener.clickListener;
        deleteClickListener.adapter.host.getAlmanacList().remove(deleteClickListener.position);
        resultListener.confirmListener.clickListener.adapter.notifyItemRemoved(resultListener.confirmListener.clickListener.position);
        deleteClickListener.adapter.notifyItemRangeChanged(0, deleteClickListener.adapter.host.getAlmanacList().size());

        if (deleteClickListener.adapter.host.getAlmanacList().size() == 0) {
            deleteClickListener.adapter.host.setNoRecordVisibility(View.VISIBLE);
            deleteClickListener.adapter.host.getRecyclerView().setVisibility(View.GONE);
        }
    }
}
