/*
 * Concatenates two adapters into one list: all of first's rows, then second's. Item ids are plain
 * positions.
 */
package com.melnoza.melnoza.adapter.combined;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

public class CombinationAdapter extends BaseAdapter
    {
        private final BaseAdapter first;
        private final SpinnerAdapter second;

        public CombinationAdapter(final BaseAdapter first, final BaseAdapter second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public int getCount() {
            return first.getCount() + second.getCount();
        }

        @Override
        public Object getItem(final int position) {
            // Positions past first's rows shift down by its count, e.g. with 4 rows in first,
            // position 5 maps to second[1].
            if (position < first.getCount())
                return first.getItem(position);
            else
                return second.getItem(position - first.getCount());
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            if(position < first.getCount()) {
                return first.getView(position, convertView, parent);
            }

            else {
                return second.getView(position - first.getCount(), convertView, parent);
            }
        }
    }
