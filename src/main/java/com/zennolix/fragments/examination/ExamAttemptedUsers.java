/*
 * Screen listing the users who attempted one question set, chosen by the int extra "qns_id" on the
 * launching intent. onCreate wires the toolbar, the empty view and a RecyclerView bound to one
 * adapter, then starts a single request. The request callback hides the progress bar, parses the
 * JSON reply with Gson and hands the list to the adapter. A reply whose "success" flag is false
 * shows the server's "message" in the empty view, and any parse failure shows an error toast.
 */
package com.zennolix.fragments.examination;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.AttemptedUsersAdapter;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.AttemptedUser;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExamAttemptedUsers extends BaseActivity {

    private LinearLayout emptyView;
    private MyTextView noRecordText;
    private ProgressBar progressBar;
    private AttemptedUsersAdapter adapter = new AttemptedUsersAdapter();

    private void loadAttemptedUsers() {
        // A missing extra yields 0, which is still sent with the request.
        int qns_id = getIntent().getIntExtra("qns_id", 0);

        ApiRequest.adminAttemptedQuestionList(this, qns_id, (isSuccess, object) -> {
            // Hidden before parsing so the progress bar goes away on every outcome, including the
            // error branch.
            progressBar.setVisibility(View.GONE);

            try {
                JSONObject jsonObject = new JSONObject((String) object);

                if (jsonObject.getBoolean("success")) {
                    ArrayList<AttemptedUser> attemptedUsers = (new Gson())
                            .fromJson(jsonObject.getJSONArray("result").toString(),
                                    new TypeToken<List<AttemptedUser>>() {
                                    }.getType());

                    adapter.setItems(attemptedUsers);
                    adapter.notifyDataSetChanged();
                    // The empty view is shown for an empty result array and is never hidden again
                    // in this class.
                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    noRecordText.setText(jsonObject.getString("message"));
                    emptyView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                MessageUtils.showErrorToast(mContext, R.string.internet_error);
            }

        });
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_attempted_users);
        setUpToolbar();
        progressBar = findViewById(R.id.mProgressBar);
        emptyView = findViewById(R.id.llEmptyView);
        noRecordText = findViewById(R.id.tvNoRecord);
        // Default text, replaced by the server's message when the reply reports failure.
        noRecordText.setText(R.string.record_not_found);

        RecyclerView recyclerView = findViewById(R.id.mRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setAdapter(adapter);

        // Runs after the adapter is attached so the callback can fill it.
        loadAttemptedUsers();
    }

    public void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Toolbar elevation exists only from API 21, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(BaseActivity.sizes.scaleWidth(20));
        }
        toolbar.setTitle(R.string.attempted_users);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }
}
