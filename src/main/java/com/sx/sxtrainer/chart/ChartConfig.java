/*
 * Holds the bollard chart settings with their defaults, which BollardLayout reads in setup; only
 * the bollard count, the lead and trail counts, the context and the layout have setters.
 */
package com.sx.sxtrainer.chart;

import android.content.Context;
import android.widget.FrameLayout;

public class ChartConfig {
    private int bollardCount = 53;

    private int durationMs = 5000;

    private int totalWidth = 680;

    private int leadCount = 5;

    private int trailCount = 5;

    private int delayMs = 1000;

    private int windowMs = 3000;

    private Context context;
    private FrameLayout layout;

    public Context getContext() {
        return context;
    }

    public void setBollardCount(int bollardCount) {
        this.bollardCount = bollardCount;
    }



     public void setContext(Context context) {
        this.context = context;
    }

    public void setLayout(FrameLayout layout) {
        this.layout = layout;
    }

    public FrameLayout getLayout() {
        return layout;
    }

    public void setLeadCount(int leadCount) {
        this.leadCount = leadCount;
    }

    public int getBollardCount() {
        return bollardCount;
    }

    public void setTrailCount(int trailCount) {
        this.trailCount = trailCount;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public int getTotalWidth() {
        return totalWidth;
    }

    public int getLeadCount() {
        return leadCount;
    }

    public int getDelayMs() {
        return delayMs;
    }

    public int getWindowMs() {
        return windowMs;
    }

    public int getSlotCount() {
        // Counts the 125 ms windows in windowMs: 3000/125 = 24 by default, truncated for values
        // that don't divide evenly.
        return windowMs / 125;
    }

    public int getSpan() {
        // Bars covered by lead and trail together, 10 by default; BollardLayout fits this many
        // slot widths against the right edge.
        return trailCount + leadCount;
    }
}
