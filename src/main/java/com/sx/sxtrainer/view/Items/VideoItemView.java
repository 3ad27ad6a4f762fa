/*
 * List row that shows a name with a slideshow or movie icon and, for movie rows, a highlighted
 * background when active.
 */
package com.sx.sxtrainer.view.Items;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sx.sxtrainer.R;

public class VideoItemView extends LinearLayout {

  private View rootView;

  private SquareImageView thumbnailView;

  private TextView nameText;



  public VideoItemView(Context context) {
    super(context);
    // Inflating with this as root attaches the layout and returns this view, so rootView is the
    // row itself.
    rootView = LayoutInflater.from(context).inflate(R.layout.item_video, this);
    nameText = (TextView) rootView.findViewById(R.id.nameTextView);
    thumbnailView = (SquareImageView)rootView.findViewById(R.id.videoImage);
  }

  public void bind(String name,boolean activeFlag,boolean isSlide) {
    nameText.setText(name);

    if (isSlide) {
      // Context.getDrawable exists from API 21; older devices use the Resources overload.
      if (Build.VERSION.SDK_INT >= 21) {
        thumbnailView.setImageDrawable(getContext().getDrawable(R.drawable.ic_slideshow));
      } else {
        thumbnailView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_slideshow));
      }
    } else {
      if (Build.VERSION.SDK_INT >= 21) {
        thumbnailView.setImageDrawable(getContext().getDrawable(R.drawable.ic_movie));
      } else {
        thumbnailView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_movie));
      }
      // Only movie rows set their background; slide rows keep whatever background the view already
      // had.
      highlight(activeFlag);
    }
  }

  // подсветка выбранного элемента
  public void highlight(boolean activeFlag) {
    if (activeFlag) {
      rootView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.button_main_color, null));
    } else {
      // Opaque white for inactive rows.
      rootView.setBackgroundColor(0xFFFFFFFF);
    }
  }
}
