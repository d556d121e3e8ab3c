/*
 * A blocking prompt built from the title, message and error_code extras of the Intent. Depending
 * on the code, its buttons open the store page for this app, log out, or close the prompt.
 */
package com.zennolix.activities.updation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

public class UpdateActivity extends BaseActivity {
    int errorCode;

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        Intent intent = getIntent();
        errorCode = intent.getIntExtra("error_code", 0);
        MyTextView done = findViewById(R.id.tvDone);
        MyTextView cancel = findViewById(R.id.tvCancel);
        MyTextView tvTitle = findViewById(R.id.tvTitle);
        MyTextView tvDescription = findViewById(R.id.tvMessage);
        tvTitle.setText(intent.getStringExtra("title"));
        tvDescription.setText(intent.getStringExtra("message"));

        // Error code 111 shows Cancel, 100 hides the main button, and 101 relabels it as logout.
        // Any other code, including the default 0, keeps the layout as it is.
        if (errorCode == 111) {
            cancel.setVisibility(View.VISIBLE);
        } else if (errorCode == 100) {
            done.setVisibility(View.GONE);
        } else if (errorCode == 101) {
            done.setText(R.string.logout);
        }

        cancel.setOnClickListener(v -> {
            finish();
        });
        done.setOnClickListener(view -> {
            // The button is disabled for 200 ms after a tap so that a double tap does not start
            // the action twice.
            view.setClickable(false);
            if (UpdateActivity.this.errorCode  == 101) {
                // The flag and result of the logout callback are ignored, so the app logs out
                // locally whatever the server replies.
                ApiRequest.logout(mContext, userInfo, (flag, result) -> {
                    UpdateActivity.this.appLogout();
                });
            } else UpdateActivity.this.openMarketPage();
            view.postDelayed(() -> view.setClickable(true), 200);
        });
    }

    private void openMarketPage() {
        // The market scheme URI with this app's package name opens its store listing. If no
        // activity can handle it, a message is shown.
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            MessageUtils.showMessage(UpdateActivity.this, " unable to find market app");
        }
    }
}
