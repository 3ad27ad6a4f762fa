/*
 * Lists FilmItem entries as inflated rows, each showing a title and an image that Glide loads from
 * imageUrl. A row's background is the highlight colour when its item's selected flag is true and
 * white otherwise. Selection lives on the items themselves, and clearSelection resets every flag.
 */
package com.sx.sxtrainer.session.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sx.sxtrainer.R;

import java.util.ArrayList;
import java.util.List;

public class FilmListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held by reference: setFilms stores the caller's list and getFilms hands back that same list,
     * so edits on either side show after the next notify.
     */
    private List<FilmItem> films = new ArrayList<>();

    public FilmListAdapter(Context context) {
        this.context = context;
    }

    public FilmItem getFilm(int position) {
        return films.get(position);
    }

    public List<FilmItem> getFilms() {
        return films;
    }

    public void setFilms(List<FilmItem> films) {
        this.films = films;
        notifyDataSetChanged();
    }

    /**
     * Doesn't call notifyDataSetChanged, so highlighted rows stay drawn until the caller refreshes
     * the list.
     */
    public void clearSelection() {
        for (int i = 0; i < films.size(); i++) {
            films.get(i).selected = false;
        }
    }

    @Override
    public int getCount() {
        return films.size();
    }

    @Override
    public Object getItem(int i) {
        return getFilm(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_film_list, viewGroup, false);
        }
        FilmItem film = getFilm(i);
        TextView textView = (TextView) view.findViewById(R.id.videoName);
        ImageView imageView = (ImageView) view.findViewById(R.id.videoLogo);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_item_film_list);
        // Both branches set a colour because a recycled row would otherwise keep the previous
        // item's highlight.
        if (film.selected) {
            layout.setBackgroundColor(context.getResources().getColor(R.color.main_button_color));
        } else {
            layout.setBackgroundColor(context.getResources().getColor(R.color.background_white));
        }
        textView.setText(film.title);
        // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk, so
        // scrolling back to a row loads it from the cache.
        Glide.with(context).load(film.imageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        return view;
    }

    /**
     * Plain mutable holder; callers set the fields directly and toggle selected.
     */
    public static class FilmItem {
        public String key;
        public String title;
        public String imageUrl;
        public boolean selected;
    }
}
