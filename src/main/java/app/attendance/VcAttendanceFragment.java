/*
 * Fetches a URL from the API and shows it in a WebView with a progress bar. onViewAdded starts the
 * request; onUrlLoaded drops the reply once the view is destroyed or the fragment detached,
 * otherwise configureWebView applies settings and a client, then loads the URL. From then on the
 * progress bar follows page start, finish and error events.
 */
package app.attendance;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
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

import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;

public class VcAttendanceFragment extends BaseFragment {
	private boolean destroyed = false;

	/**
	 * On failure only the progress bar is hidden and nothing is loaded.
	 */
	private void onUrlLoaded(ProgressBar progressBar, WebView webView, boolean success, Object string) {
		if(destroyed || isDetached())
			return;
		if(success) {
			configureWebView(progressBar, webView, (String) string);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView(final ProgressBar progressBar, WebView webView, String s) {
		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webView.setWebChromeClient(new WebChromeClient());
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);

		// setMixedContentMode exists only from API 21, hence the version check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webSettings.setAllowContentAccess(true);
		// The progress bar is shown on each page start and hidden on finish or on any resource
		// error; this onReceivedError overload is called only on API 23 and later.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap bitmap) {
				super.onPageStarted(view, url, bitmap);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				progressBar.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(s);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
		// Cleared here so a recreated view accepts the next reply.
		destroyed = false;
		return inflater.inflate(UserPreferences.getInstance(mContext).isAppActive() ? R.layout.fragment_search_conten : R.layout.empty_layout, viewGroup, false);
	}

	@Override
	public void onDestroyView() {
		destroyed = true;
		super.onDestroyView();
	}

	@Override
	public void onViewAdded(@NonNull View rootView, @Nullable Bundle bundle) {
		final ProgressBar progressBar = rootView.findViewById(R.id.mProgressBar);

		final WebView webView = rootView.findViewById(R.id.mWebView);
		ApiRequest.getVCAttendanceUrl(mContext, (success, response) -> onUrlLoaded(progressBar, webView, success, response));
	}
}
