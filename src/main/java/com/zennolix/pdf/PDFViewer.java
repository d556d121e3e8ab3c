/*
 * Shows a PDF named by the "url" extra, which may be a local file path or an http(s) address, in a
 * PDFView. onCreate rejects names without a pdf extension. It then loads a local file directly, or
 * calls fetchRemotePdf, which downloads the file with OkHttp and streams the body into the view on
 * the UI thread. The activity is its own listener for page changes, load completion and page
 * errors, and these update the toolbar title and hide the progress bar. Links tapped in local PDFs
 * go to openResource. onStop logs a "PdfViewer" analytics event with start and end times.
 */
package com.zennolix.pdf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.player.AudioPlayer;
import com.zennolix.player.AudioPlayerDialog;
import com.zennolix.player.PlayerActivity;

import app.core.utils.FileNameUtils;
import app.core.utils.Logger;
import app.core.utils.MessageUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PDFViewer extends BaseActivity implements OnPageErrorListener, OnPageChangeListener, OnLoadCompleteListener {

    /**
     * Assigned in setupToolbar. The page callbacks write their "n of m" title here.
     */
    private Toolbar toolbar;
    private ProgressBar progressBar;

    /**
     * Both launchers use the "url" extra, and onCreate tells them apart by the "http" prefix.
     */
    public static void launchWithUrl(Context context, String url) {
        context.startActivity(new Intent(context, PDFViewer.class)
                .putExtra("url", url));
    }

    /**
     * Returns true when getExtension returns "pdf", in any letter case.
     */
    public static boolean isPdfName(String name) {
        return FileNameUtils.getExtension(name).equalsIgnoreCase("pdf");
    }

    /**
     * The checks run in order and the first match wins, so a path accepted by
     * AudioPlayer.isSupportedUrl never reaches AudioPlayerDialog. Any exception, including no
     * activity for ACTION_VIEW, is swallowed.
     */
    private void openResource(LinkTapEvent link) {
        try {
            String path = link.getLink().getUri();
            if (AudioPlayer.isSupportedUrl(path)) {
                AudioPlayer.play(PDFViewer.this, path);
            } else if (PlayerActivity.isSupportedVideo(path)) {
                PlayerActivity.launchWithPath(mContext, path);
            } else if (AudioPlayerDialog.isAudioFile(path)) {
                new AudioPlayerDialog(mContext, path).show();
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An absolute path never starts with "http", so onCreate takes the local-file branch.
     */
    public static void launchWithFile(Context context, File file) {
        context.startActivity(new Intent(context, PDFViewer.class)
                .putExtra("url", file.getAbsolutePath()));
    }

    @Override
    public void onPageError(int nbPages, Throwable t) {
        progressBar.setVisibility(View.GONE);
        // Hides the progress bar so it does not keep spinning after a failed page.
        MessageUtils.showMessage(mContext, "Reading PDF failed.Please try again");
    }



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfviewer);

        setupToolbar();
        progressBar = findViewById(R.id.mProgressBar);

        String url = getIntent().getStringExtra("url");
        // For example, "notes.docx" shows "DOCX format is not supported" and returns. The screen
        // then shows only the toolbar.
        String extension = FileNameUtils.getExtension(url);
        if (!extension.equalsIgnoreCase("pdf")) {
            MessageUtils.showMessage(mContext, extension.toUpperCase() + " format is not supported");
            return;
        }

        if (url.toLowerCase().startsWith("http")) {
            fetchRemotePdf(getIntent().getStringExtra("url"));
        } else {
            PDFView pdfView = findViewById(R.id.pdfView);
            // The remote branch repeats this chain without the link handler set by linkHandler, so
            // the two branches must be kept in step.
            PDFView.Configurator pdfConfig = pdfView.fromUri(Uri.fromFile(new File(getIntent().getStringExtra("url"))));
            pdfConfig.defaultPage(0);
            pdfConfig.onPageChange(this);
            pdfConfig.enableAnnotationRendering(true);
            pdfConfig.onLoad(this);
            pdfConfig.scrollHandle(new DefaultScrollHandle(this));
            pdfConfig.linkHandler(link -> {
                openResource(link);
            });
            pdfConfig.spacing(10);
            pdfConfig.onPageError(this);
            pdfConfig.load();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, so each time the activity leaves the screen one more event is
        // logged.
        Bundle bundle = mAnalyticDataUtils.build();
        bundle.putString("start", startDate);
        bundle.putString("end", mAnalyticDataUtils.getCurrentDate());
        mFirebaseAnalytics.logEvent("PdfViewer", bundle);
    }

    @Override
    public void onPageChanged(int pageIndex, int pageCount) {
        // pageIndex starts at 0, so index 0 of 12 pages shows "1 of 12".
        toolbar.setTitle((pageIndex + 1) + " of " + pageCount);
    }

    @Override
    public void loadComplete(int nbPages) {
        progressBar.setVisibility(View.GONE);
        toolbar.setTitle("1 of " + nbPages);
    }

    /**
     * Static, so it is shared by all instances. Cancel stops whichever call was started last by
     * any PDFViewer.
     */
    private static Call currentCall;

    public void fetchRemotePdf(String url) {
        try {
            Logger.log(url);
            // When offline, only a message is shown. No dialog opens and no request is made.
            if (!NetworkUtils.isConnected(mContext)) {
                MessageUtils.showMessageRes(mContext, R.string.internet);
                return;
            }

            final ProgressDialog progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("Fetching file....");
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so back or an outside tap cannot close it. Only the Cancel button,
            // which also cancels the call and goes back, or a callback below closes it.
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(currentCall!=null){
                        currentCall.cancel();
                    }
                    onBackPressed();
                }
            });
            progressDialog.show();

            // A new client is built for each fetch, with one-minute connect and read timeouts, and
            // it follows redirects, including http to https.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(1L, TimeUnit.MINUTES)
                    .readTimeout(1L, TimeUnit.MINUTES)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.get();
            currentCall = client.newCall(builder.build());

            // enqueue runs the request off the main thread. View work in onResponse is therefore
            // posted with runOnUiThread.
            currentCall.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    exception.printStackTrace();
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // After a user cancel, the dialog is closed with no failure message.
                        if(call.isCanceled()) return;
                        MessageUtils.showMessage(mContext, "Fetching file failed");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onResponse(Call call, final Response response) {
                    // A response that arrives after a cancel is closed unread, and nothing is
                    // loaded.
                    if(call.isCanceled()) {
                        response.close();
                        return;
                    }
                    try {
                        if (response.isSuccessful()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.VISIBLE);
                                    PDFView pdfView = findViewById(R.id.pdfView);
                                    // The body stream is handed to PDFView, so the response is not
                                    // closed in this branch.
                                    PDFView.Configurator pdfConfig = pdfView.fromStream(response.body().byteStream());
                                    pdfConfig.defaultPage(0);
                                    pdfConfig.onPageChange(PDFViewer.this);
                                    pdfConfig.enableAnnotationRendering(true);
                                    pdfConfig.onLoad(PDFViewer.this);
                                    pdfConfig.scrollHandle(new DefaultScrollHandle(PDFViewer.this));
                                    pdfConfig.spacing(10);
                                    pdfConfig.onPageError(PDFViewer.this);
                                    pdfConfig.load();
                                }
                            });

                        } else {
                            // A non-2xx status closes the body and shows a message, and no PDF is
                            // loaded.
                            response.close();
                            MessageUtils.showMessage(mContext, "Fetching failed");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MessageUtils.showMessage(mContext, "Fetching failed");
                    }
                    // This runs right after the runnable is posted, so the dialog closes before
                    // the PDF loads. The progress bar covers loading until loadComplete or
                    // onPageError hides it.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Must run before any page callback, because onPageChanged and loadComplete set the title on
     * toolbar.
     */
    public void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just set an action bar, so this getter is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
