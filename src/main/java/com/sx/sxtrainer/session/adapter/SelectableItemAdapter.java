/*
 * Shows GalleryItem entries as VideoItemView rows. Each row gets its title, whether its position
 * is in selectedPositions and whether it is a slideshow. setItems copies the items and refreshes.
 */
package com.sx.sxtrainer.session.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sx.sxtrainer.view.Items.GalleryItem;
import com.sx.sxtrainer.view.Items.VideoItemView;

import java.util.ArrayList;
import java.util.List;

public class SelectableItemAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private List<GalleryItem> items;
    /**
     * Public and edited by callers directly; changes show only after notifyDataSetChanged, and
     * positions aren't adjusted when setItems replaces the items. Removing a position by value
     * needs Integer.valueOf, since remove(int) removes by index.
     */
    public List<Integer> selectedPositions;

    public SelectableItemAdapter(Context context) {
        items = new ArrayList<>();
        selectedPositions = new ArrayList<>();
        inflater =  (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
    }

    public GalleryItem getGalleryItem(int i) {
        return items.get(i);
    }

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
    public Object getItem(int i) {
        return getGalleryItem(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        VideoItemView itemView;
        if (view == null) {
            itemView = new VideoItemView(inflater.getContext());
            itemView.setTag(itemView);
        }
        else {
            itemView = (VideoItemView) view.getTag();
        }
        // contains(i) boxes i to an Integer, so it matches stored positions by value.
        itemView.bind(getGalleryItem(i).getTitle(), selectedPositions.contains(i), getGalleryItem(i).isSlideshow());
        return itemView;
    }
}
