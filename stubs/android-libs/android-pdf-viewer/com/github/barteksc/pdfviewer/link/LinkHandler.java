/*
 * Part of a renderer stand-in for AndroidPdfViewer (com.github.barteksc:android-pdf-viewer 3.x), which
 * no registry reachable here serves. Written for this app: only the members it calls.
 */
package com.github.barteksc.pdfviewer.link;

import com.github.barteksc.pdfviewer.model.LinkTapEvent;

public interface LinkHandler {
    void handleLinkEvent(LinkTapEvent event);
}
