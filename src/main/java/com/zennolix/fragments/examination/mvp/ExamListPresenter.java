/*
 * Loads exam lists from the server into the view's shared exam list. Two entry points call
 * different endpoints through ApiRequest and share one isLoading flag, so while either request is
 * in flight any further load call is ignored. Each callback parses a JSON reply holding a success
 * flag and a result array with Gson. It then refills the list, notifies the matching adapter and
 * shows the empty view when nothing was loaded. detachView drops the view, so callbacks that
 * arrive later return without touching the UI.
 */
package com.zennolix.fragments.examination.mvp;

import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennolix.models.ExamItem;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;

import java.util.List;

import org.json.JSONObject;

public class ExamListPresenter {
    ExamListView view;
    private boolean isLoading = false;

    public ExamListPresenter(ExamListView view) {
        this.view = view;
    }


    private void onAdminQuestionsLoaded(boolean success, Object result) {
        if (view == null) return;
        this.isLoading = false;
        view.getSwipeRefreshLayout().setRefreshing(false);
        // The list is cleared and the adapter notified before parsing, so a failed request, a
        // false success flag or a parse error all leave an empty list with the empty view shown.
        view.getExamList().clear();
        view.getExamQuestionAdapter().notifyDataSetChanged();

        try {
            JSONObject object = new JSONObject((String) result);
            if (object.getBoolean("success")) {

                // Example: a reply with success true and a result array of two objects adds two
                // ExamItem entries, and the check below then hides the empty view.
                view.getExamList().addAll(new Gson().fromJson(object.getJSONArray("result").toString(), new TypeToken<List<ExamItem>>() {
                }.getType()));
                view.getExamQuestionAdapter().notifyDataSetChanged();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (view.getExamList().isEmpty()) {
            view.setNoRecordVisibility(View.VISIBLE);
        } else {
            view.setNoRecordVisibility(View.GONE);
        }
    }

    /**
     * Same flow as onAdminQuestionsLoaded, but it notifies the adapter from getOnlineExamAdapter;
     * the success argument is not read, only the parsed reply.
     */
    private void onOnlineQuestionsLoaded(boolean success, Object result) {
            if (view == null) return;
            this.isLoading = false;
            view.getSwipeRefreshLayout().setRefreshing(false);
            view.getExamList().clear();
            view.getOnlineExamAdapter().notifyDataSetChanged();

            try {
                JSONObject object = new JSONObject((String) result);
                if (object.getBoolean("success")) {

                    view.getExamList().addAll(new Gson().fromJson(object.getJSONArray("result").toString(), new TypeToken<List<ExamItem>>() {
                    }.getType()));
                    view.getOnlineExamAdapter().notifyDataSetChanged();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (view.getExamList().isEmpty()) {
                view.setNoRecordVisibility(View.VISIBLE);
            } else {
                view.setNoRecordVisibility(View.GONE);
            }
    }

    public void loadAdminQuestions(Specification specification) {
        if (this.view != null && !this.isLoading) {
            this.isLoading = true;
            this.view.getSwipeRefreshLayout().setRefreshing(true);
            ApiRequest.adminExamQuestionList(this.view.getHomeScreen(),
                    (specification != null) ? specification.getId() + "" : "", (success, result) -> {
                        onAdminQuestionsLoaded(success, result);
                    });
        }
    }

    public void loadOnlineQuestions() {
        if (this.view != null && !this.isLoading) {
            this.isLoading = true;
            this.view.getSwipeRefreshLayout().setRefreshing(true);
            ApiRequest.onlineExamQuestionList(this.view.getHomeScreen(), (success, result) -> {
                onOnlineQuestionsLoaded(success, result);
            });
        }

    }

    public void detachView() {
        this.view = null;
    }
}
