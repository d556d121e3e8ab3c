/*
 * Shows one of several pages in a WebView, chosen by the launching intent's extras, under a
 * toolbar whose title matches the content. A "url" extra loads that address with zoom. Otherwise
 * the is_virtual_class flag treats the service_url extra as HTML markup and loads it inline. In
 * any other case service_url is loaded as an address, titled either receipt or vehicle tracking.
 * The progress overlay follows page loads through the WebViewClient.
 */
package com.zennolix.activities.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;

import java.nio.charset.Charset;

public class UDTWebview extends BaseActivity {

    private WebView webView;
    private FrameLayout progressLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_payment);
        setGUI();
        loadContent();
    }

    private void setGUI() {
        progressLayout = findViewById(R.id.flProgress);
        webView = findViewById(R.id.paymentWebView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        // This WebView cannot read content providers or local files.
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setDefaultTextEncodingName("utf-8");

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressLayout.setVisibility(View.GONE);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // On a load error, enableEvents is called before the overlay is hidden.
                enableEvents();
                progressLayout.setVisibility(View.GONE);
            }
        });

    }

    private void onBackNavigationClicked(View v) {
        onBackPressed();
    }

    public void loadContent(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= 21)
            toolbar.setElevation(sizes.scaleWidth(20));

        // A url extra takes priority over all other extras. Its title is About Us whenever an
        // about extra is present, whatever its value, and Detail otherwise.
        if(getIntent().hasExtra("url")) {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            toolbar.setTitle(getIntent().hasExtra("about") ? "About Us" : "Detail");
            webView.loadUrl(getIntent().getStringExtra("url"));
        }
        else if(getIntent().getBooleanExtra("is_virtual_class", false)) {
            toolbar.setTitle(R.string.virtual_class);
            // Here service_url holds the page markup itself. Encoding it to Base64 and passing the
            // base64 encoding keeps characters such as # and % in the markup from being read as
            // URL syntax.
            webView.loadData(Base64.encodeToString(getIntent().getStringExtra("service_url").getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
        }
        else {
            int title;
            // Receipts get no zoom controls, while the vehicle-tracking page gets the same zoom as
            // the url case.
            if (getIntent().getBooleanExtra("is_receipt", false)) {
                title = R.string.receipt;
            } else {
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setBuiltInZoomControls(true);
                title = R.string.your_vehicle_tracking;
            }
            toolbar.setTitle(title);
            webView.loadUrl(getIntent().getStringExtra("service_url"));
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow goes through onBackPressed, the same as the system back key.
        toolbar.setNavigationOnClickListener(view -> onBackNavigationClicked(view));

    }
}
