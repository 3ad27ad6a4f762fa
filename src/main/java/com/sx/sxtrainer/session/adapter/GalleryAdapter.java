/*
 * Fills a grid or list with GalleryItem entries inflated from the item_gallery layout, setting
 * each title on every draw. Each row either loads the item's image through Glide or, for a
 * slideshow item, shows the fixed slideshow icon. setItems copies the given items into the
 * adapter's own list and refreshes.
 */
package com.sx.sxtrainer.session.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sx.sxtrainer.R;
import com.sx.sxtrainer.view.Items.GalleryItem;
import com.sx.sxtrainer.view.Items.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter{

    private LayoutInflater inflater = null;
    private List<GalleryItem> items = new ArrayList<>();

    public GalleryAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Copies rather than keeps the list, so later changes to the caller's list don't reach the
     * adapter.
     */
    public void setItems(List<GalleryItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        if (convertView == null) {
            // With a null root, the layout_ attributes on the layout's root element are dropped.
            // The tag is the view itself, so reuse gets the same view back.
            itemView = inflater.inflate(R.layout.item_gallery, null);
            itemView.setTag(itemView);
        }
        else {
            itemView = (View) convertView.getTag();
        }
        TextView tv = (TextView) itemView.findViewById(R.id.textView);
        tv.setText(items.get(position).getTitle());
        SquareImageView imageView = (SquareImageView) itemView.findViewById(R.id.imageView);
        // Every draw sets the image, so a recycled row never keeps the previous item's picture or
        // icon. String.valueOf turns whatever getImage returns into the string Glide loads.
        if (!items.get(position).isSlideshow())
            Glide.with(inflater.getContext()).load(String.valueOf(items.get(position).getImage())).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        else imageView.setImageDrawable(inflater.getContext().getResources().getDrawable(R.drawable.ic_slideshow));
        return itemView;
    }
}
