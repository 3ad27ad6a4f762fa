/*
 * Lays out the bollard bars on a chart FrameLayout and answers timing questions against them.
 * setup must run first, once the layout has been measured. It reads a ChartConfig, converts pixel
 * positions into milliseconds, and fixes the zone start times. It then adds one coloured bar and
 * one label TextView for each lead bollard. The isIn*Zone methods fold a time into one cycle of
 * two bollard periods and test it against those starts, and getLabelViews hands out the labels for
 * callers to fill.
 */
package com.sx.sxtrainer.chart;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sx.sxtrainer.R;

public class BollardLayout {
    private int unitWidth;
    private int windowWidth;
    private int slotCount;
    /**
     * This is in milliseconds, not pixels: it is the first bar's left edge as converted by setup,
     * and zones two and three are measured from it.
     */
    private int leftStart;
    private int bollardPeriod;
    private int zoneOneStart;
    private int zoneTwoStart;
    private int zoneThreeStart;
    private int zoneFourStart;
    private TextView labelViews[];
    private ChartConfig config;

    public int getWindowWidth() {
        return windowWidth;
    }

    public void setup(ChartConfig config) {
        this.config = config;
        FrameLayout layout = config.getLayout();
        View slot;
        int layoutWidth = layout.getWidth();
        // bollardCount must be positive, or the division below throws ArithmeticException; a
        // layout width of 0 gives zero widths throughout.
        slotCount = 8 * config.getBollardCount();
        unitWidth = layoutWidth / slotCount;
        // Fixed at 125 ms, this is how long every zone except the third stays open.
        windowWidth = 125;
        // With the defaults (5000 ms, 53 bollards) and a 1060 px layout, durationMs/1000 is
        // integer division giving 5, so 1060*5/53 = 100 px per slot.
        double slotWidthTime = (double) layoutWidth * (config.getDurationMs()/1000)  / config.getBollardCount();
        int slotWidth = (int) Math.round(slotWidthTime);
        // Bars start this far from the left so that span (lead plus trail) slot widths end at the
        // right edge: 1060 - 10*100 = 60.
        int firstSlotLocation = layoutWidth - (config.getSpan() * slotWidth);
        // Pixels convert to ms at bollardCount*1000 ms across the layout: 60*53000/1060 = 3000 ms,
        // and likewise bollardPeriod = 100*53000/1060 = 5000 ms.
        leftStart = (int) ((double) firstSlotLocation * config.getBollardCount() * 1000.0 / layoutWidth);
        bollardPeriod = (int) ((double) slotWidth * config.getBollardCount() * 1000.0 / layoutWidth);
        // With those numbers the zones start at 3000-680 = 2320, 3000+5000-200 = 7800, 3000+1000 =
        // 4000 and 4000+3000 = 7000 ms.
        zoneOneStart = (leftStart - config.getTotalWidth());
        zoneTwoStart = (leftStart + bollardPeriod - 200);
        zoneThreeStart = (leftStart + config.getDelayMs());
        zoneFourStart = zoneThreeStart + config.getWindowMs();
        labelViews = new TextView[config.getLeadCount()];

        Context context = config.getContext();
        for (int i = 0; i < config.getLeadCount(); i++) {
            slot = new View(context);
            slot.setVisibility(View.GONE);
            layout.addView(slot);
            // The cast holds because addView without params gives the child
            // FrameLayout.LayoutParams, which are then edited in place.
            FrameLayout.LayoutParams slotParams = (FrameLayout.LayoutParams) slot.getLayoutParams();
            slotParams.width = slotWidth;
            slotParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            slotParams.setMarginStart(firstSlotLocation);
            slot.setBackgroundColor(context.getResources().getColor(R.color.bollardColor));
            slot.setVisibility(View.VISIBLE);

            labelViews[i] = new TextView(context);
            layout.addView(labelViews[i]);
            FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams) labelViews[i].getLayoutParams();
            labelParams.width = slotWidth;
            labelParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            labelParams.setMarginStart(firstSlotLocation);
            labelViews[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            labelViews[i].setTextColor(context.getResources().getColor(R.color.bollardPressureLabel));
            // Stepping two slot widths leaves a one-slot gap after each one-slot bar, and each
            // label shares its bar's left margin and width.
            firstSlotLocation = firstSlotLocation + (slotWidth * 2);
        }

    }

    public boolean isInThirdZone(int time) {
        // Folds time into a cycle of two periods (10000 ms in the example), so 14500 gives 4500,
        // which lies inside zone three [4000, 7000); a zero period throws ArithmeticException.
        int t = time % (bollardPeriod * 2);
        if (t >= zoneThreeStart && t < zoneFourStart) {
            return true;
        }
        return false;
    }

    public boolean isInFourthZone(int time) {
        int t = time % (bollardPeriod * 2);
        // Opens where zone three closes and lasts windowWidth: [7000, 7125) in the example.
        if (t >= zoneFourStart && t < zoneFourStart + windowWidth) {
            return true;
        }
        return false;
    }

    public int getSlotCount() {
        return slotCount;
    }

    public boolean isInFirstZone(int time) {
        Log.i("Esfer0", "time " + time);
        int t = time % (bollardPeriod * 2);

        if (t >= zoneOneStart && t < (zoneOneStart + windowWidth)) {
            return true;
        }
        return false;
    }

    public TextView[] getLabelViews() {
        return labelViews;
    }

    public ChartConfig getConfig() {
        return config;
    }


    public boolean isInSecondZone(int time) {
        int t = time % (bollardPeriod * 2);
        if (t >= zoneTwoStart && t < (zoneTwoStart + windowWidth)) {
            return true;
        }
        return false;
    }

    public boolean isInLeftZone(int time) {
        int t = time % (bollardPeriod * 2);
        // Starts exactly at the first bar's converted left edge: [3000, 3125) in the example.
        if (t >= leftStart && t < (leftStart + windowWidth)) {
            return true;
        }
        return false;
    }
}
