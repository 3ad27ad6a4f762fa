package com.sx.sxtrainer.view.Items;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.sx.sxtrainer.R;

/**
 * Battery indicator: an outline with a terminal on the right, filled from the left by the charge
 * level. The fill is green above 50 %, orange above 20 % and red otherwise.
 */
public class BatteryView extends View {

  private int mLevel = 0;

  private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF rect = new RectF();

  public BatteryView(Context context, AttributeSet attrs) {
    super(context, attrs);
    outlinePaint.setStyle(Paint.Style.STROKE);
    outlinePaint.setColor(ResourcesCompat.getColor(getResources(), R.color.dark_grey, null));
    fillPaint.setStyle(Paint.Style.FILL);
  }

  /**
   * @param level charge in percent; values outside 0..100 are clamped
   */
  public void setmLevel(int level) {
    if (level < 0) {
      level = 0;
    } else if (level > 100) {
      level = 100;
    }
    mLevel = level;
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float width = getWidth() - getPaddingLeft() - getPaddingRight();
    float height = getHeight() - getPaddingTop() - getPaddingBottom();
    if (width <= 0 || height <= 0) {
      return;
    }
    float left = getPaddingLeft();
    float top = getPaddingTop();
    float stroke = Math.max(1f, height / 10f);
    float terminalWidth = width / 12f;
    float bodyRight = left + width - terminalWidth;
    outlinePaint.setStrokeWidth(stroke);

    // body
    rect.set(left + stroke / 2, top + stroke / 2, bodyRight - stroke / 2, top + height - stroke / 2);
    canvas.drawRect(rect, outlinePaint);

    // terminal, a third of the body high, centred
    fillPaint.setColor(outlinePaint.getColor());
    rect.set(bodyRight, top + height / 3, left + width, top + height * 2 / 3);
    canvas.drawRect(rect, fillPaint);

    // charge, inside the outline with a gap of one stroke
    if (mLevel > 50) {
      fillPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.green, null));
    } else if (mLevel > 20) {
      fillPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.orange, null));
    } else {
      fillPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.red, null));
    }
    float fillLeft = left + stroke * 2;
    float fillRight = bodyRight - stroke * 2;
    if (fillRight > fillLeft && mLevel > 0) {
      rect.set(fillLeft, top + stroke * 2, fillLeft + (fillRight - fillLeft) * mLevel / 100f, top + height - stroke * 2);
      canvas.drawRect(rect, fillPaint);
    }
  }
}
