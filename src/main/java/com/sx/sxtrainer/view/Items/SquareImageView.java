/*
 * Image view whose height is forced to its measured width, so it always lays out square.
 */
package com.sx.sxtrainer.view.Items;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

  public SquareImageView(Context context) {
    super(context);
  }

  public SquareImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The height spec is ignored: a view measured 120 px wide ends up 120 by 120.
    int width = getMeasuredWidth();
    setMeasuredDimension(width, width);
  }

}
