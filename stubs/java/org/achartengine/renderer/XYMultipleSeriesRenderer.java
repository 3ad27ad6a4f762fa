// Stand-in for achartengine 1.1.0's chart-wide renderer settings (not served by a registry): the
// setters the app's ChartBuilder calls. Values that GraphicalView draws with have getters; zoom,
// pan and legend flags are only stored (the stand-in view neither zooms, pans nor draws a legend).
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the chart-wide settings that GraphicalView reads on each draw and that ChartFactory checks
 * against the dataset, with series renderers matched to series by the order they are added. The
 * axis range starts at 0 to 1 and stays there until set, where the library fits an unset range to
 * the data. The label counts are stored, but nothing here exposes them, so they change nothing
 * drawn.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
    private final Map<Double, String> yTextLabels = new TreeMap<Double, String>();
    private boolean zoomX = true, zoomY = true, pan = true, showLegend = true;
    private boolean showGrid, showCustomTextGrid;
    private int[] margins = {20, 30, 10, 20};
    private int marginsColor = Color.TRANSPARENT;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int axesColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY, yLabelsColor = Color.LTGRAY;
    private double barSpacing;
    private double xMin = 0, xMax = 1, yMin = 0, yMax = 1;
    private float labelsTextSize = 10f, pointSize = 3f;
    private int xLabels = 5, yLabels = 5;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;

    public void addSeriesRenderer(XYSeriesRenderer r) { renderers.add(r); }
    public int getSeriesRendererCount() { return renderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int i) { return renderers.get(i); }

    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setPanEnabled(boolean enabled) { pan = enabled; }
    public void setShowLegend(boolean show) { showLegend = show; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public boolean isShowGrid() { return showGrid; }
    public void setShowCustomTextGrid(boolean show) { showCustomTextGrid = show; }
    public boolean isShowCustomTextGrid() { return showCustomTextGrid; }

    /** Margins in pixels: top, left, bottom, right. */
    public void setMargins(int[] margins) { this.margins = margins; }
    public int[] getMargins() { return margins; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public int getMarginsColor() { return marginsColor; }
    public void setGridColor(int color) { gridColor = color; }
    public int getGridColor() { return gridColor; }
    public int getAxesColor() { return axesColor; }

    public void setBarSpacing(double spacing) { barSpacing = spacing; }
    public double getBarSpacing() { return barSpacing; }

    public void setXAxisMin(double v) { xMin = v; }
    public void setXAxisMax(double v) { xMax = v; }
    public void setYAxisMin(double v) { yMin = v; }
    public void setYAxisMax(double v) { yMax = v; }
    public double getXAxisMin() { return xMin; }
    public double getXAxisMax() { return xMax; }
    public double getYAxisMin() { return yMin; }
    public double getYAxisMax() { return yMax; }

    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setPointSize(float size) { pointSize = size; }
    public float getPointSize() { return pointSize; }

    /** Number of automatic X labels; the stand-in draws only the text labels added below. */
    public void setXLabels(int count) { xLabels = count; }
    public void setYLabels(int count) { yLabels = count; }
    public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public void addYTextLabel(double y, String text) { yTextLabels.put(y, text); }
    public Map<Double, String> getXTextLabels() { return xTextLabels; }
    public Map<Double, String> getYTextLabels() { return yTextLabels; }

    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    public int getXLabelsColor() { return xLabelsColor; }
    /** The stand-in has a single Y scale, so the scale index is ignored. */
    public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }
    public int getYLabelsColor() { return yLabelsColor; }
}
