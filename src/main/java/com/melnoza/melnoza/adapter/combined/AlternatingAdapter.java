/*
 * Merges two adapters into one list whose rows alternate, with second at position 0 and first at
 * position 1. Once the shorter one runs out, the rest of the longer one follows. getItem and
 * getView map positions the same way, and item ids are just positions.
 */
package com.melnoza.melnoza.adapter.combined;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

public class AlternatingAdapter extends BaseAdapter {

        private final BaseAdapter first;
        private final SpinnerAdapter second;

        public AlternatingAdapter(final BaseAdapter first, final BaseAdapter second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public int getCount() {
            return first.getCount() + second.getCount();
        }

        @Override
        public Object getItem(final int position) {
            // The same rows as getView: interleaved while both have an item at position/2, then
            // the tail of the longer one.
            if ((first.getCount() > position/2) && (second.getCount() > position/2))
                return position % 2 == 0 ? second.getItem(position/2) : first.getItem((position - 1)/2);
            else if (first.getCount() > second.getCount())
                return first.getItem(position - second.getCount());
            else
                return second.getItem(position - first.getCount());
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            // A position is interleaved while both adapters have an item at position/2. With first
            // 3 and second 1, position 0 gives second[0] and position 1 gives first[(1-1)/2] =
            // first[0].
            if((first.getCount() > position/2) && (second.getCount() > position/2)) {
                if(position % 2 == 0) {
                    // this position is even and below the button position - then draw the even position.
                    if (second.getCount() > position/2)
                        return second.getView(position/2, convertView, parent);
                    else
                        return first.getView(position - second.getCount(), convertView, parent);
                } else {
                    // this position is uneven and below the button position - then draw the uneven position.
                    if (first.getCount() > (position - 1)/2)
                        return first.getView((position - 1)/2, convertView, parent);
                    else
                        return second.getView(position - first.getCount(), convertView, parent);
                }
            } else {
                // Past the interleaved part, the longer adapter supplies the rest, shifted by the
                // shorter one's count. With first 3 and second 1, position 2 gives first[2-1] =
                // first[1] and position 3 gives first[2]. When the counts are equal, every
                // position is interleaved.
                if (first.getCount() > second.getCount())
                    return first.getView(position - second.getCount(), convertView, parent);
                else
                    return second.getView(position - first.getCount(), convertView, parent);
            }
        }
    }
