// Stand-in for achartengine 1.1.0's chart factory (not served by a registry): only the combined XY
// chart the app builds, with "Bar" and "Line" series types.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {
    private ChartFactory() {
    }

    public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
                                                       XYMultipleSeriesRenderer renderer, String[] types) {
        if (dataset == null || renderer == null || types == null
                || dataset.getSeriesCount() != renderer.getSeriesRendererCount()
                || dataset.getSeriesCount() != types.length) {
            throw new IllegalArgumentException("dataset, renderer and types must be non-null and of one length");
        }
        return new GraphicalView(context, dataset, renderer, types);
    }
}
