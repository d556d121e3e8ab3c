/*
 * Shows the page from the "url" extra in a WebView and lets that page upload files and download
 * links. When the page opens a file input, FileChooserClient stores the page's callback and a
 * dialog offers Capture or Gallery. Each option first asks for permissions, then starts the camera
 * with request code 11 or the system picker with request code 10, and onActivityResult answers the
 * stored callback with the chosen or captured URIs. The chooserLaunched flag lets the dialog's
 * dismissal answer null only when no option was taken. Downloads are queued to the public
 * Downloads folder once read and write permissions are granted.
 */
package com.zennolix.activities.webview;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import app.image.ImageUtils;
import app.core.utils.FileNameUtils;
import app.core.utils.ImageLoader;
import app.core.utils.MessageUtils;
import app.core.utils.Logger;
import app.storage.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class OnlineExamWebview extends BaseActivity {

    private WebView webView;
    /**
     * This is the page's pending file request. It is set in onShowFileChooser and reset to null
     * after each answer, so null means no request is waiting.
     */
    private ValueCallback<Uri[]> filePathCallback = null;
    /**
     * Holds where the camera writes its photo. After a capture it may be replaced by the URI of a
     * rescaled copy.
     */
    private Uri cameraImageUri;
    /**
     * The file behind cameraImageUri, read back in onActivityResult to decode and rescale the
     * photo.
     */
    private File cameraImageFile;
    /**
     * This is true once an option was picked for the current request, which then starts the
     * camera or gallery or answers a denial. It tells a plain dialog dismissal apart from one
     * that led to another screen or a permission prompt.
     */
    private boolean chooserLaunched = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_payment);
        setGUI();
        setupToolbar();
    }

    private void onChooserDismissed(DialogInterface dialog) {
        // When no option was taken, the pending callback is answered with null, so the page's file
        // input receives no files and is released.
        if(!chooserLaunched) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    private void onBackNavigationClicked(View v) {
        finish();
    }


    private void startDownloadIfGranted(String url, boolean granted) {
        // This is the permission-answer path for downloads: a grant starts the download, and a
        // denial drops it without a message.
        if (granted)
            enqueueDownload(url);
    }

    private void onDownloadRequested(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

        // A true result starts the download here. Otherwise the lambda receives the permission
        // answer later and starts it only on a grant.
        if (checkReadWritePermissions((granted) -> startDownloadIfGranted(url, granted)))
            enqueueDownload(url);

    }

    private void launchCamera(WebChromeClient.FileChooserParams params) {
        // The flag is set first so the dialog's dismissal does not also answer the callback.
        chooserLaunched = true;
        try {
            cameraImageFile = createImageFile();
            // From Android N a FileProvider content URI is used to hand the file to the camera
            // app. Older versions use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                cameraImageUri = FileProvider.getUriForFile(this, "com.zennolix.udtprovider", cameraImageFile);
            else
                cameraImageUri = Uri.fromFile(cameraImageFile);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            // Request code 11 routes the result to the camera branch of onActivityResult.
            startActivityForResult(takePictureIntent, 11);
        } catch (IOException ex) {
            // Error occurred while creating the File
            ex.printStackTrace();
            // If the photo file cannot be created, the gallery picker is shown instead, so the
            // request can still get an answer.
            launchGalleryChooser(params);
        }
    }

    private void launchCameraIfGranted(WebChromeClient.FileChooserParams params, boolean granted) {
        if(granted)
            launchCamera(params);
        else {
            // A denial answers null, as a plain dismissal does.
            chooserLaunched = false;
            // The flag is cleared before the call so onChooserDismissed takes its null-answer
            // branch.
            onChooserDismissed(null);
        }
    }

    private void launchGalleryChooser(WebChromeClient.FileChooserParams params) {
        // createIntent and the multi-select mode exist only from API 21, so below that this method
        // starts nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            chooserLaunched = true;
            Intent intent;
            try {
                intent = params.createIntent();

                // When the page's input accepts several files, the picker is asked for multiple
                // selection, and the result may then come back as ClipData.
                if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                startActivityForResult(intent, 10);
            } catch (Exception e) {
                // If the intent cannot be built or started, only a message is shown.
                MessageUtils.showMessage(mContext, "Your device is not compatible for this feature.");
            }
        }
    }

    private void launchGalleryIfGranted(WebChromeClient.FileChooserParams params, boolean granted) {
        if(granted)
            launchGalleryChooser(params);
        else {
            chooserLaunched = false;
            // As with the camera path, a denied permission answers the callback with null through
            // onChooserDismissed.
            onChooserDismissed(null);
        }
    }

    private void enqueueDownload(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The saved name comes from the URL through FileNameUtils, and DownloadManager shows a
        // notification when the download completes.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, FileNameUtils.getFileName(url));
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    private void onChooserOptionSelected(WebChromeClient.FileChooserParams params, MaterialDialog dialog, View itemView, int position, CharSequence text) {
        // Position 0 is "Capture" in the option array, and any other position is "Gallery". Each
        // path needs its own permissions before it starts. A picked option is answered by its
        // launch or its denial, not by the dismissal that follows.
        chooserLaunched = true;
        if (position == 0) {
            // When the camera and write permissions are already held the camera starts at once.
            // Otherwise launchCameraIfGranted handles the answer when it arrives.
            if(checkCameraWithWritePermissions((granted) -> launchCameraIfGranted(params, granted)))
                launchCamera(params);
        } else if(checkReadWritePermissions((granted) -> launchGalleryIfGranted(params, granted)))
            launchGalleryChooser(params);
    }

    private void showFileChooserDialog(WebChromeClient.FileChooserParams params){
        // Each new request starts with the flag cleared, so a dialog closed without a pick answers
        // null.
        chooserLaunched = false;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        builder.title(R.string.select_option);
        // The item order fixes the positions tested in onChooserOptionSelected: 0 is Capture and 1
        // is Gallery.
        builder.items(new String[]{"Capture", "Gallery"});
        builder.itemsColor(Color.BLACK);
        builder.itemsCallback(( dialog,  itemView,  position,  text) -> onChooserOptionSelected( params,  dialog,  itemView,  position,  text));
        builder.dismissListener(( dialog) -> onChooserDismissed(dialog));
        builder.show();
    }

    public class FileChooserClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // The callback is stored on the outer activity so the dialog, permission and
            // activity-result paths can answer it later.
            OnlineExamWebview.this.filePathCallback = filePathCallback;
            showFileChooserDialog(fileChooserParams);
            // Returning true tells the WebView that this client will answer the callback itself.
            return true;
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(System.currentTimeMillis());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        // If DCIM still does not exist after mkdirs, the app's own capture directory is used
        // instead.
        if (!storageDir.exists()) {
            storageDir = new File(StoragePaths.captureDir);
            storageDir.mkdirs();
        }

        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private void setGUI() {
        final FrameLayout progressLayout = findViewById(R.id.flProgress);
        webView = findViewById(R.id.paymentWebView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT < 18) {
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setPluginState(WebSettings.PluginState.OFF);
        webSettings.setLoadWithOverviewMode(true);
        // With no cache, every load fetches pages from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccess(true);
        // File access is allowed for the WebView itself, but pages loaded from file URLs cannot
        // read other files or reach other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        if (Build.VERSION.SDK_INT >= 21) {
            // Compatibility mode lets an HTTPS page load some HTTP subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webSettings.setAllowContentAccess(true);

        webView.setWebChromeClient(new FileChooserClient());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress overlay is shown on each page start and hidden on finish or on
                // error, so it follows the current load.
                progressLayout.setVisibility(View.GONE);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                progressLayout.setVisibility(View.GONE);
            }
        });

        // Download requests from the page go to onDownloadRequested, which uses only the URL.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength));
        webView.getSettings().setSupportZoom(true);

        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Elevation exists only from API 21; the value 20 is passed through sizes.scaleWidth.
        if (Build.VERSION.SDK_INT >= 21)
            toolbar.setElevation(sizes.scaleWidth(20));
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackNavigationClicked(view));
    }

    // Request code 10: file chooser, 11: camera capture
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result after the request was answered, or after the screen was recreated, has no
        // callback left to answer.
        if (filePathCallback == null)
            return;

        // For a gallery result, a single pick arrives in getData and is parsed by parseResult,
        // while several picks arrive as ClipData and are copied in order. For example, three
        // picked images give a three-element array. A result with neither answers null.
        if (requestCode == 10 && resultCode == RESULT_OK && Build.VERSION.SDK_INT >= 21) {
            Logger.log(intent.toString());

            if (intent.getData() != null) {
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            } else if (intent.getClipData() != null) {
                ClipData clipData = intent.getClipData();
                Uri[] selectedFile = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    selectedFile[i] = clipData.getItemAt(i).getUri();
                }
                filePathCallback.onReceiveValue(selectedFile);
            } else
                filePathCallback.onReceiveValue(null);

            // Clearing the callback marks the request as answered, so a later result or dismissal
            // does not answer it again.
            filePathCallback = null;
        } else if (requestCode == 11 && resultCode == RESULT_OK) {
            try {
                // The photo is decoded at a bounded 768 by 1024 size, rotated by its orientation
                // and saved as a new JPEG in the capture directory. The page gets that copy if
                // saving succeeds. If saving fails or any exception occurs, it gets the camera's
                // original URI.
                Bitmap bitmap = ImageUtils.decodeScaledBitmap(cameraImageFile, 768, 1024);
                bitmap = ImageLoader.correctOrientation(cameraImageFile.getAbsolutePath(), bitmap);

                File capturedImageDir = new File(StoragePaths.captureDir);
                capturedImageDir.mkdirs();
                File capturedImageFile = new File(capturedImageDir, "IMG_" + System.currentTimeMillis() + ".jpg");

                if (ImageUtils.saveBitmapWithQuality(bitmap, capturedImageFile, 100))
                    cameraImageUri = Uri.fromFile(capturedImageFile);
            } catch (Exception e) {
                e.printStackTrace();
            }

            filePathCallback.onReceiveValue(new Uri[]{cameraImageUri});
            filePathCallback = null;
        } else {
            // A cancel, or any request code other than 10 or 11, answers null so the page's file
            // input is released.
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's own history and only leaves the screen when no
        // earlier page remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
