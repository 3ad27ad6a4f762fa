// Stand-in for AndroidPdfViewer 2.x's PDFView (the PDF renderer; the served forks need androidx and
// native pdfium, which can't load here): a plain View with the members the manual screens call.
// fromAsset(name) opens the asset, so a missing manual fails (logged, blank view, as with no error
// listener set); load() reads the file and counts its pages; onDraw shows plain white pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final String TAG = "PDFView";
    /**
     * The page count comes from counting "/Type /Page" markers in the raw bytes with this pattern,
     * not from parsing the document.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint border = new Paint();
    private int pageCount;
    private int currentPage;
    private float zoom = 1f;
    private float minZoom = 1f;
    private float midZoom = 1.75f;
    private float maxZoom = 3f;
    private String assetName;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.GRAY);
        border.setStrokeWidth(2f);
    }

    public Configurator fromAsset(String assetName) {
        this.assetName = assetName;
        InputStream in = null;
        IOException error = null;
        try {
            in = getContext().getAssets().open(assetName);
        } catch (IOException e) {
            error = e;
        }
        return new Configurator(in, error);
    }

    /** The asset fromAsset was given (kept for tests), or null. */
    public String getAssetName() {
        return assetName;
    }

    public void zoomTo(float zoom) {
        this.zoom = zoom;
        invalidate();
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMidZoom(float midZoom) {
        this.midZoom = midZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    private void loaded(byte[] data, int defaultPage) {
        Matcher m = PAGE.matcher(new String(data, java.nio.charset.Charset.forName("ISO-8859-1")));
        int n = 0;
        while (m.find()) {
            n++;
        }
        pageCount = n;
        currentPage = Math.max(0, Math.min(defaultPage, n - 1));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0 || getWidth() == 0) {
            return;
        }
        // This draws blank white pages with a gray border; no page content is rendered. The stored
        // min, mid and max zoom values are never applied.
        float pageW = getWidth() * zoom;
        float pageH = pageW * 1.414f;
        float gap = 8f;
        Paint fill = new Paint();
        fill.setColor(Color.WHITE);
        for (int i = 0; i < pageCount - currentPage; i++) {
            float top = i * (pageH + gap);
            if (top > getHeight()) {
                break;
            }
            canvas.drawRect(0, top, pageW, top + pageH, fill);
            canvas.drawRect(1, top + 1, pageW - 1, top + pageH - 1, border);
        }
    }

    /** Collects the load options; load() reads the opened asset. */
    public class Configurator {
        private final InputStream in;
        private final IOException openError;
        private int defaultPage;
        private boolean swipeHorizontal;
        private boolean enableSwipe = true;
        private boolean enableDoubletap = true;
        private boolean annotationRendering;
        private String password;
        private ScrollHandle scrollHandle;

        Configurator(InputStream in, IOException openError) {
            this.in = in;
            this.openError = openError;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.enableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        /**
         * Unlike the library, which decodes and renders through pdfium off the main thread, this
         * load() reads the whole asset on the calling thread. The password, swipe, double-tap,
         * annotation and scroll-handle options are stored but never read, so an encrypted file is
         * not opened with its password.
         */
        public void load() {
            if (openError != null) {
                Log.e(TAG, "load pdf error", openError);
                return;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) != -1) {
                    out.write(buf, 0, r);
                }
                loaded(out.toByteArray(), defaultPage);
            } catch (IOException e) {
                Log.e(TAG, "load pdf error", e);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
