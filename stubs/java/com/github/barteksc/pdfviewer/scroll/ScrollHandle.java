// Stand-in for AndroidPdfViewer 2.x's scroll-handle type (the PDF renderer is not usable here: the
// served forks need androidx and native pdfium). The app only passes null, so it has no members.
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
