/*
 * Shows each string as a button in its own row, and gives the button a random width each time the
 * row is bound.
 */
package com.melnoza.melnoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.melnoza.melnoza.R;

import java.util.List;

public class StaggeredAdapter extends ArrayAdapter<String> {
    List<String> tags;
    public StaggeredAdapter(Context context, int textViewResourceId,
                           List<String> textArray) {
        super(context, textViewResourceId, textArray);
        this.tags = textArray;
    }

    static class ViewHolder {
        public Button tagBtn;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated without a parent, so layout params from the XML root are not applied.
            rowView = inflater.inflate(R.layout.tag_item_layout, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tagBtn = (Button) rowView.findViewById(R.id.tag_item);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.tagBtn.setText(tags.get(position));
        // Math.random() is in [0, 1), so the width lies between 50 and 149 pixels; for example,
        // 0.37 gives 37 + 50 = 87. A new width is picked on every rebind, including when a row
        // scrolls back into view.
        int randWidth = (int) (Math.random() * 100) + 50;
        holder.tagBtn.setWidth(randWidth);

        return rowView;
    }
}
