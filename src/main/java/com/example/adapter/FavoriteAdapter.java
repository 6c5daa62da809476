/*
 * Backs a list of favourites, filling each allvideos_lsv_item row with the entry's title and an
 * image loaded through the shared ImageLoader. The constructor keeps the caller's list as the live
 * data and a private copy of it as the full set. filter rebuilds the live list from that copy and
 * notifies the view, so getCount, getItem and getView always read the filtered rows.
 */
package com.example.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.favorites.FavoriteEntry;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavarel.sheltons.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Favourite rows: title and picture. filter narrows the given list in place, so the caller's
 * positions keep matching the rows.
 */
public class FavoriteAdapter extends BaseAdapter {
    /**
     * Assigned directly, not copied: filter clears and refills this same list object, so a caller
     * holding it sees the filtered rows.
     */
    private final List<FavoriteEntry> entries;
    /**
     * Snapshot taken once at construction. Later changes made to the caller's list outside filter
     * never reach it, so filter can only bring back entries present at construction.
     */
    private final List<FavoriteEntry> allEntries;
    private final Context context;

    public FavoriteAdapter(List<FavoriteEntry> entries, Context context, int displayMode) {
        this.entries = entries;
        this.allEntries = new ArrayList<>(entries);
        this.context = context;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public FavoriteEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever filter narrows the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.allvideos_lsv_item, parent, false);
        FavoriteEntry entry = entries.get(position);
        ((TextView) row.findViewById(R.id.text)).setText(entry.getTitle());
        ImageLoader.getInstance().displayImage(entry.getImageUrl(), (ImageView) row.findViewById(R.id.picture));
        return row;
    }

    /**
     * Matches by substring against the title lowered with the default locale. text is not lowered
     * here, so it matches only letters already in lower case: "quiet" keeps Quiet Choir, and an
     * empty text keeps every entry.
     */
    public void filter(String text) {
        entries.clear();
        for (FavoriteEntry entry : allEntries) {
            if (entry.getTitle().toLowerCase(Locale.getDefault()).contains(text)) {
                entries.add(entry);
            }
        }
        notifyDataSetChanged();
    }
}
