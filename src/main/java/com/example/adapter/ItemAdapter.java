/*
 * Renders category rows in a list. Each row is reused when the list offers one, or inflated from
 * the layout id given to the constructor. It gets the category name in its text view and the
 * category image, loaded by the shared ImageLoader, in its picture view. ArrayAdapter holds the
 * items, so getItem and the count come from it.
 */
package com.example.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.item.ItemAllVideos;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavarel.sheltons.R;

import java.util.List;

/**
 * Category rows: name and picture.
 */
public class ItemAdapter extends ArrayAdapter<ItemAllVideos> {
    /**
     * The layout must contain views with ids text and picture, because getView looks both up and
     * casts them.
     */
    private final int layout;

    public ItemAdapter(Context context, int layout, List<ItemAllVideos> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ItemAllVideos item = getItem(position);
        ((TextView) row.findViewById(R.id.text)).setText(item.getCategoryName());
        ImageLoader.getInstance().displayImage(item.getCategoryImageurl(), (ImageView) row.findViewById(R.id.picture));
        return row;
    }
}
