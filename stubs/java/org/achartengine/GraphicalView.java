// Stand-in for achartengine 1.1.0's chart view (not served by a registry): a View that draws a
// combined XY chart in the renderer's axis ranges and colours: margins, custom-label grid, axes,
// custom X/Y text labels, "Bar" series as rectangles from 0, "Line" series as polylines with their
// point markers. No zoom, pan or legend.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

/**
 * Draws the combined chart on every onDraw pass from the dataset, renderer and type strings it
 * holds, mapping values to pixels linearly through the renderer's axis minimum and maximum, so
 * later series paint over earlier ones. Unlike the library's view, it draws no numeric axis labels
 * from the label counts, only the text labels added to the renderer. Bars and lines are clipped to
 * the plot area, while point markers outside the axis ranges are skipped and the rest are drawn
 * unclipped.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String[] types;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
                  String[] types) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
    }

    private float px(double x) {
        double min = renderer.getXAxisMin(), max = renderer.getXAxisMax();
        return (float) (area.left + (x - min) / (max - min) * area.width());
    }

    private float py(double y) {
        double min = renderer.getYAxisMin(), max = renderer.getYAxisMax();
        return (float) (area.bottom - (y - min) / (max - min) * area.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        int[] m = renderer.getMargins();
        float text = renderer.getLabelsTextSize();
        float bottom = renderer.getXTextLabels().isEmpty() ? m[2] : Math.max(m[2], text * 1.5f);
        area.set(m[1], m[0], w - m[3], h - bottom);
        if (area.width() <= 0 || area.height() <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(0, 0, w, area.top, paint);
        canvas.drawRect(0, area.bottom, w, h, paint);
        canvas.drawRect(0, area.top, area.left, area.bottom, paint);
        canvas.drawRect(area.right, area.top, w, area.bottom, paint);

        paint.setStrokeWidth(1f);
        paint.setTextSize(text);
        boolean grid = renderer.isShowGrid() && renderer.isShowCustomTextGrid();
        for (Map.Entry<Double, String> e : renderer.getYTextLabels().entrySet()) {
            float y = py(e.getKey());
            if (grid) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(area.left, y, area.right, y, paint);
            }
            paint.setColor(renderer.getYLabelsColor());
            paint.setTextAlign(renderer.getYLabelsAlign());
            canvas.drawText(e.getValue(), area.left - 4, y + text / 3, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> e : renderer.getXTextLabels().entrySet()) {
            float x = px(e.getKey());
            if (grid) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(x, area.top, x, area.bottom, paint);
            }
            paint.setColor(renderer.getXLabelsColor());
            canvas.drawText(e.getValue(), x, area.bottom + text, paint);
        }
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);

        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            XYSeriesRenderer r = renderer.getSeriesRendererAt(i);
            canvas.save();
            canvas.clipRect(area);
            if ("Bar".equals(types[i])) {
                drawBars(canvas, s, r);
            } else {
                drawLine(canvas, s, r);
            }
            canvas.restore();
            if (!"Bar".equals(types[i]) && r.getPointStyle() != null) {
                drawPoints(canvas, s, r);
            }
        }
    }

    private void drawBars(Canvas canvas, XYSeries s, XYSeriesRenderer r) {
        double unit = area.width() / (renderer.getXAxisMax() - renderer.getXAxisMin());
        float half = (float) (unit / 2 / (1 + renderer.getBarSpacing()));
        float base = py(Math.max(renderer.getYAxisMin(), Math.min(0, renderer.getYAxisMax())));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(r.getColor());
        for (int j = 0; j < s.getItemCount(); j++) {
            float x = px(s.getX(j)), y = py(s.getY(j));
            canvas.drawRect(x - half, Math.min(y, base), x + half, Math.max(y, base), paint);
        }
    }

    private void drawLine(Canvas canvas, XYSeries s, XYSeriesRenderer r) {
        if (s.getItemCount() < 2) {
            return;
        }
        Path path = new Path();
        path.moveTo(px(s.getX(0)), py(s.getY(0)));
        for (int j = 1; j < s.getItemCount(); j++) {
            path.lineTo(px(s.getX(j)), py(s.getY(j)));
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r.getLineWidth());
        paint.setColor(r.getColor());
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(1f);
    }

    private void drawPoints(Canvas canvas, XYSeries s, XYSeriesRenderer r) {
        float size = renderer.getPointSize() / 2;
        paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, r.getLineWidth()));
        paint.setColor(r.getColor());
        for (int j = 0; j < s.getItemCount(); j++) {
            double xv = s.getX(j), yv = s.getY(j);
            if (xv < renderer.getXAxisMin() || xv > renderer.getXAxisMax()
                    || yv < renderer.getYAxisMin() || yv > renderer.getYAxisMax()) {
                continue;
            }
            float x = px(xv), y = py(yv);
            if (r.getPointStyle() == PointStyle.DIAMOND) {
                Path d = new Path();
                d.moveTo(x, y - size);
                d.lineTo(x + size, y);
                d.lineTo(x, y + size);
                d.lineTo(x - size, y);
                d.close();
                canvas.drawPath(d, paint);
            } else {
                canvas.drawCircle(x, y, size, paint);
            }
        }
        paint.setStrokeWidth(1f);
    }
}
