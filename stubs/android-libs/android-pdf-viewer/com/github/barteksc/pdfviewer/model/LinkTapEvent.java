/*
 * Part of a renderer stand-in for AndroidPdfViewer (com.github.barteksc:android-pdf-viewer 3.x), which
 * no registry reachable here serves. Written for this app: only the members it calls.
 */
package com.github.barteksc.pdfviewer.model;

import com.shockwave.pdfium.PdfDocument;

/**
 * A tap on a link of a page.
 */
public class LinkTapEvent {
    private final PdfDocument.Link link;

    public LinkTapEvent(PdfDocument.Link link) {
        this.link = link;
    }

    public PdfDocument.Link getLink() {
        return link;
    }
}
