/*
 * Part of a renderer stand-in for AndroidPdfViewer and its PdfiumAndroid core
 * (com.github.barteksc:pdfium-android), which no registry reachable here serves. Written for this
 * app: only the members it calls.
 */
package com.shockwave.pdfium;

public class PdfDocument {

    /**
     * A link area of a page and the address it points to.
     */
    public static class Link {
        private final String uri;

        public Link(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }
}
