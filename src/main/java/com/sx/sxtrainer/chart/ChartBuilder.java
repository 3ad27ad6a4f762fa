/*
 * Builds the two result charts as combined achartengine views, with x running over bollards
 * 1..bollardCount and y fixed to 0..50. Each method turns the input list into a bar series at x =
 * index + 1, adds a flat reference line at y 25, and places diamond markers at y 0 for entries
 * equal to -2. Both then apply the same axes, grid, margins and custom labels. The pressure chart
 * also clamps negative values to 0, lets the miss flag suppress the markers, and overlays
 * efficiency percentages scaled onto the 0..50 axis. Dataset, renderer and type arrays are matched
 * by position, so all three must keep the same order.
 */
package com.sx.sxtrainer.chart;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.sx.sxtrainer.R;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartBuilder {
    /**
     * Values are plotted unchanged, and only -2 also gets a marker; a null element throws
     * NullPointerException when unboxed.
     */
    public static GraphicalView buildTestChart(Context context, List<Integer> series, int color, int bollardCount) {

        XYSeries resultSeries = new XYSeries("testResult");
        XYSeries missSeries = new XYSeries("miss");
        int len = series.size();

        for (int i = 0; i < len; i++) {
            // x starts at 1, so entry n sits at x n inside the 0.5 .. bollardCount + 0.5 axis
            // range.
            resultSeries.add(i + 1, series.get(i));
            if (series.get(i) == -2) {
                missSeries.add(i + 1, 0);
            }
        }
        XYSeriesRenderer resultRenderer = new XYSeriesRenderer();
        resultRenderer.setColor(color);

        XYSeriesRenderer missRenderer = new XYSeriesRenderer();
        missRenderer.setPointStyle(PointStyle.DIAMOND);
        missRenderer.setFillPoints(true);
        missRenderer.setColor(Color.BLACK);


        XYSeries middleLineSeries = new XYSeries("middleLine");
        int middleY = 25;

        // Reference line at y 25, the middle of the 0..50 axis, from 0.5 to bollardCount + 0.5.
        // There are no points when bollardCount is 0.
        for (int i = 0; i < bollardCount; i++) {
            if (i == 0) {
                middleLineSeries.add(0.5, middleY);
            }
            if (i == bollardCount - 1) {
                middleLineSeries.add(i + 1.5, middleY);
            }

            middleLineSeries.add(i + 1, middleY);
        }

        XYSeriesRenderer middleLineRenderer = new XYSeriesRenderer();
        middleLineRenderer.setColor(Color.BLACK);
        middleLineRenderer.setLineWidth(2);

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(resultSeries);
        dataset.addSeries(middleLineSeries);
        dataset.addSeries(missSeries);
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.addSeriesRenderer(resultRenderer);
        renderer.addSeriesRenderer(middleLineRenderer);
        renderer.addSeriesRenderer(missRenderer);

        // With zoom and pan off, the axis ranges set below stay fixed.
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false);
        renderer.setShowGrid(true);
        renderer.setShowLegend(false);
        // Margins follow achartengine's top, left, bottom, right order; the wide left margin
        // leaves room for the right-aligned y labels.
        renderer.setMargins(new int[]{22, 55, 0, 15});
        // Alpha 0 makes the margin area fully transparent, so the red channel has no visible
        // effect.
        renderer.setMarginsColor(Color.argb(0x00, 0xff, 0x00, 0x00));
        renderer.setGridColor(context.getResources().getColor(R.color.grey));

        renderer.setBarSpacing(0.1);
        renderer.setXAxisMin(0.5);
        renderer.setXAxisMax(bollardCount+ 0.5);
        renderer.setYAxisMin(0);
        renderer.setYAxisMax(50);

        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Keeps only the size bits of screenLayout so they can be compared with the size
        // constants.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            renderer.setLabelsTextSize(25);
        } else {
            renderer.setLabelsTextSize(20);
        }

        // A value of 0 turns off automatic x labels, leaving only the text labels added next, each
        // half a unit right of its integer: label 1 sits at x 1.5.
        renderer.setXLabels(0);
        for (int i = 1; i <= bollardCount; i++) {
            renderer.addXTextLabel(i + .5, Integer.toString(i));
        }

        // The same applies to y: there is a tick every 5 but text only at each 10, with a string
        // resource in place of 50.
        renderer.setYLabels(0);
        renderer.addYTextLabel(50, context.getString(R.string.size_graph));
        renderer.addYTextLabel(45, "");
        renderer.addYTextLabel(40, "40");
        renderer.addYTextLabel(35, "");
        renderer.addYTextLabel(30, "30");
        renderer.addYTextLabel(25, "");
        renderer.addYTextLabel(20, "20");
        renderer.addYTextLabel(15, "");
        renderer.addYTextLabel(10, "10");
        renderer.addYTextLabel(5, "");
        renderer.addYTextLabel(0, "0");
        // Draws grid lines at the custom label positions.
        renderer.setShowCustomTextGrid(true);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setXLabelsColor(context.getResources().getColor(R.color.grey));
        renderer.setYLabelsColor(0, Color.BLACK);

        renderer.setPointSize(13);

        // One chart type per series in dataset order: results as bars, then the reference line and
        // the miss markers as lines.
        String[] types = new String[]{"Bar", "Line", "Line"};

        return ChartFactory.getCombinedXYChartView(context, dataset, renderer, types);

    }
    /**
     * The layout matches buildTestChart plus the efficiency overlay; the miss flag only decides
     * whether -2 entries get markers.
     */
    public static GraphicalView buildPressureChart(Context context, List<Integer> series, int color, List<Integer> efficiency, int bollardCount, boolean miss) {

        XYSeries pressureSeries = new XYSeries("avPressure");
        XYSeries missSeries = new XYSeries("miss");

        int len = series.size();


        for (int i = 0; i < len; i++) {
            // Any negative value, -2 included, becomes a zero-height bar: [12, -1, -2] plots bars
            // 12, 0, 0, with a marker at x 3 only when miss is true.
            if (series.get(i) < 0) {
                pressureSeries.add(i + 1, 0);
            } else {
                pressureSeries.add(i + 1, series.get(i));
            }
            if (series.get(i) == -2 && miss) {
                missSeries.add(i + 1, 0);
            }
        }
        XYSeriesRenderer pressureRenderer = new XYSeriesRenderer();
        pressureRenderer.setColor(color);

        XYSeriesRenderer missRenderer = new XYSeriesRenderer();
        missRenderer.setPointStyle(PointStyle.DIAMOND);
        missRenderer.setFillPoints(true);
        missRenderer.setColor(Color.BLACK);


        XYSeries middleLineSeries = new XYSeries("middleLine");
        int middleY = 25;

        // For bollardCount 3 this adds points at 0.5, 1, 2, 3 and 3.5, spanning the whole x axis;
        // a count of 1 gives 0.5, 1 and 1.5, and 0 gives none.
        for (int i = 0; i < bollardCount; i++) {
            if (i == 0) {
                middleLineSeries.add(0.5, middleY);
            }
            if (i == bollardCount - 1) {
                middleLineSeries.add(i + 1.5, middleY);
            }

            middleLineSeries.add(i + 1, middleY);
        }

        XYSeriesRenderer middleLineRenderer = new XYSeriesRenderer();
        // The line is red here, matching the efficiency line, where the test chart draws it black.
        middleLineRenderer.setColor(Color.RED);
        middleLineRenderer.setLineWidth(2);

        XYSeries efficiencySeries = new XYSeries("efficiency");

        int ls = efficiency.size();
        for (int i = 0; i < ls; i++) {
            Log.d("Esfer0", "buildPressureAndEfficiency: " + efficiency.get(i));
            // Negative efficiencies are skipped, leaving no efficiency point at that x.
            if (efficiency.get(i) >= 0) {
                // Maps 0..100 percent onto the 0..50 axis in integer arithmetic: 73 becomes
                // 73*50/100 = 36 after truncation, and 50 lands on the reference line at 25.
                efficiencySeries.add(i + 1, (efficiency.get(i) * middleY * 2) / 100);
            }
        }

        XYSeriesRenderer efficiencyRenderer = new XYSeriesRenderer();
        efficiencyRenderer.setColor(Color.RED);
        efficiencyRenderer.setPointStyle(PointStyle.CIRCLE);
        efficiencyRenderer.setLineWidth(2);
        efficiencyRenderer.setFillPoints(false);

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(pressureSeries);
        dataset.addSeries(middleLineSeries);
        dataset.addSeries(efficiencySeries);
        dataset.addSeries(missSeries);
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.addSeriesRenderer(pressureRenderer);
        renderer.addSeriesRenderer(middleLineRenderer);
        renderer.addSeriesRenderer(efficiencyRenderer);
        renderer.addSeriesRenderer(missRenderer);


        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false);
        renderer.setShowGrid(true);
        renderer.setShowLegend(false);
        renderer.setMargins(new int[]{22, 55, 0, 15});
        renderer.setMarginsColor(Color.argb(0x00, 0xff, 0x00, 0x00));
        renderer.setGridColor(context.getResources().getColor(R.color.grey));

        renderer.setBarSpacing(0.1);
        renderer.setXAxisMin(0.5);
        renderer.setXAxisMax(bollardCount + 0.5);
        renderer.setYAxisMin(0);
        renderer.setYAxisMax(50);

        int screenLayout = context.getResources().getConfiguration().screenLayout;
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            renderer.setLabelsTextSize(25);
        } else {
            renderer.setLabelsTextSize(20);
        }

        renderer.setXLabels(0);
        for (int i = 1; i <= bollardCount; i++) {
            renderer.addXTextLabel(i + .5, Integer.toString(i));
        }

        renderer.setYLabels(0);
        renderer.addYTextLabel(50, context.getString(R.string.size_graph));
        renderer.addYTextLabel(45, "");
        renderer.addYTextLabel(40, "40");
        renderer.addYTextLabel(35, "");
        renderer.addYTextLabel(30, "30");
        renderer.addYTextLabel(25, "");
        renderer.addYTextLabel(20, "20");
        renderer.addYTextLabel(15, "");
        renderer.addYTextLabel(10, "10");
        renderer.addYTextLabel(5, "");
        renderer.addYTextLabel(0, "0");
        renderer.setShowCustomTextGrid(true);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setXLabelsColor(context.getResources().getColor(R.color.grey));
        renderer.setYLabelsColor(0, Color.BLACK);

        renderer.setPointSize(13);

        // Four types for the four series in order: pressure bars, reference line, efficiency line
        // and miss markers.
        String[] types = new String[]{"Bar", "Line", "Line", "Line"};

        return ChartFactory.getCombinedXYChartView(context, dataset, renderer, types);

    }
}
