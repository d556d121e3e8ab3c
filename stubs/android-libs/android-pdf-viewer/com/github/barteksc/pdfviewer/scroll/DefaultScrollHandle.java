/*
 * Part of a renderer stand-in for AndroidPdfViewer (com.github.barteksc:android-pdf-viewer 3.x), which
 * no registry reachable here serves. Written for this app: only the members it calls.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

/**
 * The page-position handle beside the document. The stand-in draws no handle.
 */
public class DefaultScrollHandle {
    public DefaultScrollHandle(Context context) {
    }
}
