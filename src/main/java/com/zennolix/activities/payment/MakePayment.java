/*
 * Hosts the fee payment pages in a WebView with JavaScript and DOM storage turned on. A
 * full-screen progress layer is shown when a page starts and hidden when it finishes or fails.
 * onCreate either asks the server for a gateway address through requestPaymentUrl or loads the
 * address from the intent directly. Back moves through the WebView's history first and leaves the
 * activity only when there is no page left to go back to.
 */
package com.zennolix.activities.payment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.common.StudentRepository;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Fee payment page. With school_payment_status 1 the selected months ("total_fees_str") are sent
 * to the school, which answers with the gateway URL; otherwise the school's own payment URL
 * ("school_payment_url") is opened. Once a page has loaded, going back reports RESULT_OK so the
 * fee screen reloads.
 */
public class MakePayment extends BaseActivity {

    private WebView webView;
    private FrameLayout progressLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_payment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.screens_pay_fee);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        progressLayout = findViewById(R.id.flProgress);
        webView = findViewById(R.id.paymentWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressLayout.setVisibility(View.GONE);
                // This runs for every finished page. onReceivedError does not clear it, so
                // RESULT_OK stays set once any page has loaded.
                setResult(RESULT_OK);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the loader is hidden; the activity's result is left as it was.
                progressLayout.setVisibility(View.GONE);
            }
        });

        // Any other status, including a missing extra that reads as 0, loads school_payment_url as
        // given.
        if (getIntent().getIntExtra("school_payment_status", 0) == 1) {
            requestPaymentUrl();
        } else {
            webView.loadUrl(getIntent().getStringExtra("school_payment_url"));
        }
    }

    /**
     * The session ids come with the intent for a previous session, else from the current child.
     */
    private void requestPaymentUrl() {
        // Checking hasExtra rather than the value means an explicit 0 from the intent is used as
        // is, instead of falling back to the current child.
        int studentSessionId = getIntent().hasExtra("student_session_id")
                ? getIntent().getIntExtra("student_session_id", 0)
                : StudentRepository.getInstance(userInfo).getCurrentStudent().getStudentSessionId();
        int sessionId = getIntent().hasExtra("session_id") ? getIntent().getIntExtra("session_id", 0) : userInfo.getSessionId();
        // Unchecked cast. If the intent has no total_fees_str, months is null and is passed to
        // getPaymentUrl as null.
        HashSet<HashMap<String, String>> months = (HashSet<HashMap<String, String>>) getIntent().getSerializableExtra("total_fees_str");
        progressLayout.setVisibility(View.VISIBLE);
        ApiRequest.getPaymentUrl(this, userInfo, studentSessionId, sessionId, months, getIntent().getStringExtra("components"), (success, response) -> {
            progressLayout.setVisibility(View.GONE);
            if (success) {
                // On success the response is the gateway address as a string.
                webView.loadUrl((String) response);
                return;
            }
            // On failure the reply text, if any, carries the school's message.
            String message = getString(R.string.internet_error);
            // If the response is null or has no "message", the parse throws and the internet error
            // text is shown.
            try {
                message = new JSONObject((String) response).getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
            MessageUtils.showMessage(mContext, message);
        });
    }

    @Override
    public void onBackPressed() {
        // Back first steps back through the gateway's own pages.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
