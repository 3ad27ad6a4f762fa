/*
 * SeekBar that is measured, drawn and touched as a vertical bar by swapping width and height for
 * the base class and rotating its canvas. Progress set by touch moves or by setProgressAndThumb
 * goes to a listener held here, which is told only when the value differs from the last one it was
 * sent.
 */
package com.sx.sxtrainer.view.Items;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Виджет на основе SeekBar, который отображается вертикально
 */
public class VerticalSeekBar extends SeekBar {

  public VerticalSeekBar(Context context) {
    super(context);
  }

  public VerticalSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public synchronized int getMaximum() {
    return getMax();
  }

  private SeekBar.OnSeekBarChangeListener listener;
  /**
   * Last value sent to onProgressChanged, so the same value is not reported twice in a row.
   */
  private int progress = 0;

  public synchronized void setMaximum(int maximum) {
    setMax(maximum);
  }

  public synchronized void setProgressAndThumb(int progress ) {

    setProgress(progress);
    // Re-running the swapped size handling makes the base SeekBar lay out its track and thumb
    // again for the new value.
    this.onSizeChanged(getWidth(), getHeight(), 0, 0);
    if (progress != this.progress) {
      this.progress = progress;
      listener.onProgressChanged(this, progress, true);
    }
  }

  @Override protected void onDraw(Canvas c) {
    // Rotating by -90 degrees and shifting by the view height draws the base horizontal bar
    // bottom-to-top inside the tall view.
    c.rotate(-90);
    c.translate(-getHeight(), 0);

    super.onDraw(c);
  }

  @Override protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The specs are swapped so the base class measures a horizontal bar whose length is this
    // view's height, then the result is swapped back.
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(h, w, oldh, oldw);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) return false;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        listener.onStartTrackingTouch(this);
        setPressed(true);
        setSelected(true);
        break;
      case MotionEvent.ACTION_MOVE:

        // The base handler runs first, then its progress is replaced by one taken from y, with the
        // top of the view at max and the bottom at 0. For example, max 100, height 400 and y 100
        // give 100 - 25 = 75, while a finger above or below the view falls outside 0..max, hence
        // the clamps.
        super.onTouchEvent(event);

        // Получить значение индикатора прогресса по положению касания
        // относительно высоты и максимального значения SeekBar.

        int progress = getMax() - (int) (getMax() * event.getY() / getHeight());

        // Защитим от выхода за пределы!
        if (progress < 0) {
          progress = 0;
        }
        if (progress > getMax()) {
          progress = getMax();
        }

        // Установите новое значение индикатора прогресса!
        setProgress(progress);
       if (progress != this.progress) {
         this.progress = progress;
         listener.onProgressChanged(this, progress, true);
       }
        // Перерисовка сиквы
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        setPressed(true);
        setSelected(true);
        break;
      case MotionEvent.ACTION_UP:
        listener.onStopTrackingTouch(this);
        setPressed(false);
        setSelected(false);
        break;
      case MotionEvent.ACTION_CANCEL:

        super.onTouchEvent(event);

        setPressed(false);
        setSelected(false);
        break;
    }
    return true;
  }

  /**
   * The listener is kept here and not given to the base SeekBar, so every callback comes from this
   * class. Set it before the first touch or setProgressAndThumb call, since both call it directly.
   */
  @Override public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
    this.listener = listener;
  }
}
