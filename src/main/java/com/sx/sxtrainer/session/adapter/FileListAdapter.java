/*
 * Backs a ListView of TrialResult entries. Each row is built in code as a padded CheckedTextView
 * with a folder background, and only its text is refreshed when the row is reused. Entries arrive
 * in batches through addEntries and leave through removeEntry or clear, each followed by a view
 * refresh. containsPath and indexOfPath look entries up by film path; call them in that order,
 * since indexOfPath cannot signal absence.
 */
package com.sx.sxtrainer.session.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.data.TrialResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row shows the entry's film name or, when that is null, the last path segment of its film path.
 */
public class FileListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private List<TrialResult> entries = new ArrayList<>();

    public FileListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * The label is the text after the last slash: /films/a/clip.mp4 gives clip.mp4, and a path
     * without a slash is shown whole because lastIndexOf returns -1. An entry whose name and path
     * are both null throws NullPointerException.
     */
    private TextView createEntryView(TrialResult entry) {
        int padding = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small);
        CheckedTextView textView = new CheckedTextView(inflater.getContext());
        if (entry.getFilmName() == null)
            textView.setText(entry.getFilmPath().substring(entry.getFilmPath().lastIndexOf("/") + 1));
        else
            textView.setText(entry.getFilmName());
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackground(inflater.getContext().getResources().getDrawable(R.drawable.folder_bg));
        return textView;
    }

    private void logMessage(String msg) {
        Log.i("Esfer0", getClass().getSimpleName() + " " + msg);
    }

    public TrialResult getEntry(int i) {
        return entries.get(i);
    }

    public void clear() {
        entries.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends in order without checking for duplicates; use containsPath beforehand to avoid them.
     */
    public void addEntries(List<TrialResult> files) {
        entries.addAll(files);
        notifyDataSetChanged();
    }

    /**
     * A null film path is skipped, and every film path is logged on each call.
     */
    public boolean containsPath(String filePath) {
        boolean contains = false;
        for (int i = 0; i < entries.size(); i++) {
            logMessage("prefPath file " + entries.get(i).getFilmPath());
            if(entries.get(i).getFilmPath() != null && entries.get(i).getFilmPath().equals(filePath)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Not null-safe on film paths. Returns 0 when the path is absent, the same as a match at index 0,
     * so call containsPath first.
     */
    public int indexOfPath(String filePath) {
        int index = 0;
        for (int i = 0; i < entries.size(); i++) {
            if(entries.get(i).getFilmPath().equals(filePath)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns without change for INVALID_POSITION, an empty list or an index at or past the end;
     * any other negative index reaches List.remove and throws.
     */
    public void removeEntry(int i) {
        if (i == ListView.INVALID_POSITION || entries.size() == 0 || entries.size() <= i) return;
        entries.remove(i);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int i) {
        return getEntry(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // New rows are tagged with themselves, so the tag of a recycled view is the same text view
        // and only its label is reset.
        if (view == null) {
            view = createEntryView(getEntry(i));
            view.setTag(view);
        }
        else {
            TextView textView = (TextView) view.getTag();
            TrialResult entry = getEntry(i);
            if (entry.getFilmName() == null)
                textView.setText(entry.getFilmPath().substring(entry.getFilmPath().lastIndexOf("/") + 1));
            else
                textView.setText(entry.getFilmName());
        }
        return view;
    }
}
