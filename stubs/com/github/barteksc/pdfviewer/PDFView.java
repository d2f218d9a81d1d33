/*
 * Stand-in for the PDF view library (com.github.barteksc.pdfviewer.PDFView), whose served fork
 * needs native pdfium. A plain scrolling view: it draws the pages with
 * android.graphics.pdf.PdfRenderer when it can, else it just keeps the file.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;

public class PDFView extends ScrollView {

    private final LinearLayout pages;
    private PdfRenderer renderer;
    private File file;
    private boolean swipe = true;
    private boolean recycled = true;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public boolean isRecycled() {
        return recycled;
    }

    public void recycle() {
        pages.removeAllViews();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        recycled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipe && super.onTouchEvent(ev);
    }

    /**
     * Every page is rendered at once, on the calling thread, to a bitmap as wide as the screen,
     * and all of them stay in memory. The library instead decodes on a worker thread and draws
     * only the visible parts, at the size of the view.
     */
    private void load(Configurator c) {
        recycle();
        file = c.file;
        swipe = c.swipe;
        recycled = false;
        int width = getResources().getDisplayMetrics().widthPixels;
        int spacing = (int) (c.spacing * getResources().getDisplayMetrics().density);
        // A file that fails to open or render is dropped silently, so the view keeps the file but
        // shows no pages. The library instead passes load errors to the Configurator's onError
        // listener, or logs them when no listener is set.
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(bitmap);
                image.setAdjustViewBounds(true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = spacing;
                pages.addView(image, params);
            }
            if (c.defaultPage > 0 && c.defaultPage < pages.getChildCount()) {
                post(() -> scrollTo(0, pages.getChildAt(c.defaultPage).getTop()));
            }
        } catch (Exception | LinkageError e) {
            // Not readable as a PDF here: only the file is kept.
        }
    }

    /** The options this plain view has no use for (horizontal swipe, double tap, annotations, antialiasing) are accepted and ignored. */
    public class Configurator {
        private final File file;
        private boolean swipe = true;
        private int defaultPage;
        private int spacing;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enable) {
            swipe = enable;
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator spacing(int dp) {
            spacing = dp;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
