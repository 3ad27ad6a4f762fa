/*
 * Shows folder paths in a ListView, each row a padded CheckedTextView built in code. A row reads
 * the folder's last path segment followed, in parentheses, by the count from
 * ImageCounter.countImages. The count is requested again every time a row is drawn. Paths are
 * added, checked and removed through the list methods, and each change is followed by a view
 * refresh.
 */
package com.sx.sxtrainer.session.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.ImageCounter;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private List<String> folders = new ArrayList<>();

    public FolderAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Example: /storage/Pictures/Trip with a count of 12 shows Trip (12); a path without a slash
     * is shown whole because lastIndexOf returns -1.
     */
    private TextView createFolderView(String folderName) {
        int padding = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small);
        CheckedTextView textView = new CheckedTextView(inflater.getContext());
        textView.setText(folderName.substring(folderName.lastIndexOf("/") + 1) + " ("+ Integer.toString(ImageCounter.countImages(folderName))+")");
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackground(inflater.getContext().getResources().getDrawable(R.drawable.folder_bg));
        return textView;
    }

    public String getFolder(int i) {
        return folders.get(i);
    }

    /**
     * Accepts duplicates; check containsFolder first to keep paths unique.
     */
    public void addFolder(String path) {
        folders.add(path);
        notifyDataSetChanged();
    }

    public void removeFolder(int i) {
        // Ignores INVALID_POSITION, an empty list and an index at or past the end; any other
        // negative index reaches List.remove and throws.
        if (i == ListView.INVALID_POSITION || folders.size() == 0 || folders.size() <= i) return;
        folders.remove(i);
        notifyDataSetChanged();
    }

    public boolean containsFolder(String folderPath) {
        boolean contains = false;
        for (int i = 0; i < folders.size(); i++) {
            if(folders.get(i).equals(folderPath)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Returns 0 when the path is absent, the same as a match at index 0, so pair it with
     * containsFolder.
     */
    public int indexOfFolder(String folderPath) {
        int index = 0;
        for (int i = 0; i < folders.size(); i++) {
            if(folders.get(i).equals(folderPath)) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int i) {
        return getFolder(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = createFolderView(getFolder(i));
            view.setTag(view);
        }
        else {
            // Repeats the label logic of createFolderView for a recycled row, whose tag is the row
            // itself.
            TextView textView = (TextView) view.getTag();
            String folderPath = getFolder(i);
            String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
            textView.setText(folderName + " ("+ Integer.toString(ImageCounter.countImages(folderPath))+")");
        }
        return view;
    }
}
