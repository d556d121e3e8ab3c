/*
 * Renderer stand-in for com.github.barteksc.pdfviewer.PDFView (AndroidPdfViewer 3.x), which no
 * registry reachable here serves. Written for this app: it keeps the Configurator calls the app
 * makes, reads the document off the main thread, counts its pages and reports them through the
 * listeners as the library does (load complete, then the default page). It draws a page label, not
 * the page itself, and so never reports a link tap.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(() -> getContext().getContentResolver().openInputStream(uri));
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(() -> stream);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount > 0) {
            canvas.drawText("Page " + (currentPage + 1) + " of " + pageCount, getWidth() / 2f, getHeight() / 2f, paint);
        }
    }

    private interface Source {
        InputStream open() throws IOException;
    }

    public class Configurator {
        private final Source source;
        private int defaultPage;
        private OnLoadCompleteListener onLoad;
        private OnPageChangeListener onPageChange;

        private Configurator(Source source) {
            this.source = source;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoad = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChange = listener;
            return this;
        }

        /** The stand-in renders no page, so no page error occurs; kept for the call. */
        public Configurator onPageError(OnPageErrorListener listener) {
            return this;
        }

        /** Annotations are not drawn by the stand-in; kept for the call. */
        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        /** No handle is drawn by the stand-in; kept for the call. */
        public Configurator scrollHandle(DefaultScrollHandle handle) {
            return this;
        }

        /** Links are not drawn by the stand-in, so the handler is never called. */
        public Configurator linkHandler(LinkHandler handler) {
            return this;
        }

        /** Pages are not drawn by the stand-in; kept for the call. */
        public Configurator spacing(int spacing) {
            return this;
        }

        /**
         * Reads and checks the document on a worker thread, then reports on the main thread. A
         * document that cannot be read is only logged, as the library does when no error listener
         * is set.
         */
        public void load() {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try (InputStream in = source.open()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
                    if (!text.startsWith("%PDF")) {
                        throw new IOException("Not a PDF document");
                    }
                    int pages = 0;
                    for (Matcher m = PAGE.matcher(text); m.find(); ) {
                        pages++;
                    }
                    final int count = pages;
                    main.post(() -> onLoaded(count));
                } catch (IOException e) {
                    Log.e("PDFView", "load failed", e);
                }
            }).start();
        }

        private void onLoaded(int count) {
            pageCount = count;
            currentPage = Math.max(0, Math.min(defaultPage, count - 1));
            invalidate();
            if (onLoad != null) onLoad.loadComplete(count);
            if (onPageChange != null) onPageChange.onPageChanged(currentPage, count);
        }
    }
}
