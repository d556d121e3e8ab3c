/*
 * Loads a page of uploaded content into a WebView. onViewAdded asks ApiRequest for it, and on
 * success the result is treated as the URL to open. The destroyed flag, reset in onCreateView and
 * set in onDestroyView, keeps a late callback from touching views that no longer belong to the
 * screen. The progress bar shows while a page loads and is hidden when it finishes, when an error
 * is reported or when the request fails.
 */
package app.searchcontent;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zennolix.R;
import com.zennolix.networkOperations.ApiRequest;

import app.ui.base.BaseFragment;
import app.prefs.UserPreferences;

public class SearchContentFragment extends BaseFragment
{
    /**
     * True between onDestroyView and the next onCreateView; read by onContentLoaded.
     */
    private boolean destroyed = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Reset because the same fragment instance can create its view again after a destroy.
        destroyed = false;
        return inflater.inflate(
                UserPreferences.getInstance(mContext).isAppActive() ?
                        R.layout.fragment_search_conten : R.layout.empty_layout,
                container, false);
    }

    @Override
    public void onDestroyView()
    {
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onViewAdded(@NonNull View v, @Nullable Bundle savedInstanceState)
    {
        ProgressBar mProgressBar = v.findViewById(R.id.mProgressBar);
        WebView webView = v.findViewById(R.id.mWebView);

        // The views are captured now and handed to the callback instead of being kept in fields.
        ApiRequest.searchUploadedContent(mContext, (success, result) -> onContentLoaded(mProgressBar, webView, success, result));
    }


    private void onContentLoaded(ProgressBar mProgressBar, WebView mWebView, boolean success, Object result)
    {
        // Both checks stop a response that arrives after the view or fragment went away from
        // reaching stale views.
        if (!destroyed && !isDetached())
        {
            if (success)
                loadWebView(mProgressBar, mWebView, (String) result);
            else
                mProgressBar.setVisibility(View.GONE);
        }
    }

    private void loadWebView(ProgressBar mProgressBar, WebView mWebView, String url)
    {
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript and script-opened windows are both enabled for the loaded page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        mWebView.setWebChromeClient(new WebChromeClient());
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Mixed content mode exists only from API 21; compatibility mode lets some HTTP resources
        // load on HTTPS pages.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webSettings.setAllowContentAccess(true);

        // Shows the progress bar as each page starts and hides it when the page finishes or an
        // error is reported.
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                mProgressBar.setVisibility(View.GONE);
            }
        });

        mWebView.loadUrl(url);
    }
}
