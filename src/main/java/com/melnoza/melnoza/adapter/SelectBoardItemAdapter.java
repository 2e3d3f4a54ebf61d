/*
 * Binds board rows that show a title, a picture and a distance from a fixed point given at
 * construction, and narrows the rows by a title search. The constructor keeps the caller's list as
 * the shown list and copies its boards into originalBoards. filter empties the shown list and
 * refills it from that copy, so the caller's list changes with every filter. getView reuses row
 * views through a ViewHolderItem stored in each view's tag.
 */
package com.melnoza.melnoza.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.utils.ImageLoaderUtils;
import com.melnoza.melnoza.utils.LatLonCalaculator;

import java.util.ArrayList;
import java.util.List;

public class SelectBoardItemAdapter extends BaseAnimatedAdapter {

    private Context context;
    private final List<Board> boards;
    /**
     * Snapshot taken once in the constructor; boards added to the caller's list afterwards are not
     * in it and disappear on the next filter.
     */
    private final List<Board> originalBoards = new ArrayList<>();
    private final double lat;
    private final double lon;

    public SelectBoardItemAdapter(Context context, List<Board> boards, double lat, double lon) {
        this.context = context;
        this.boards = boards;
        this.lat = lat;
        this.lon = lon;
        for(Board b : boards) {
            originalBoards.add(b);
        }
    }

    public static class ViewHolderItem {
        TextView boardTitle;
        TextView boardDistance;
        ImageView boardImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.board_select_row_item, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.boardImage = (ImageView) convertView
                    .findViewById(R.id.select_board_item_image);
            viewHolder.boardTitle = (TextView) convertView
                    .findViewById(R.id.select_board_item_text);
            viewHolder.boardDistance = (TextView) convertView
                    .findViewById(R.id.select_board_item_distance);
            // The holder is kept in the tag so a recycled row skips the findViewById lookups.
            convertView.setTag(viewHolder);

        } else { // recycle old view
            viewHolder = (ViewHolderItem) convertView.getTag();
        }
        // Set views
        final Board board = boards.get(position);

        if (board != null) {
            viewHolder.boardTitle.setText(board.getTitle());

            ImageView iv = viewHolder.boardImage;
            // Clearing first keeps a recycled row from briefly showing the previous board's
            // picture.
            iv.setImageBitmap(null);
            // The literal text "null" counts as no picture, the same as a null URL.
            if (board == null || board.getPicUrl() == null || board.getPicUrl().equals("null")) {
                iv.setImageResource(R.drawable.deafult_board_pic);
                viewHolder.boardImage.setTag(null);
            } else {
                viewHolder.boardImage.setImageResource(R.drawable.board_pic_frame_placeholder);
                // The tag is set to the URL before the load starts; the default-picture branch
                // resets it to null instead.
                viewHolder.boardImage.setTag(board.getPicUrl());
                ImageLoaderUtils.loadImageToImageViewWithFixedSizeComapareTag(viewHolder.boardImage, board.getPicUrl(), null);
            }
            // A zero latitude or longitude counts as no location: a board at lat 0, lon 34.8 shows
            // no distance, and its title goes through Html.fromHtml instead of being set as plain
            // text.
            if (board.getLat() == 0 || board.getLon() == 0) {
                viewHolder.boardTitle.setText(Html.fromHtml(board.getTitle()));
                viewHolder.boardDistance.setText("");
            } else {
                String dist = LatLonCalaculator.getDistanceString(board.getLat(), board.getLon(), lat, lon);
                viewHolder.boardTitle.setText(board.getTitle());
                viewHolder.boardDistance.setText(dist);
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return boards.size();
    }

    @Override
    public Object getItem(int position) {
        return boards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Case-insensitive substring match over every original board: "bo" keeps "Boardwalk", and
     * empty text keeps them all; the shown list is rebuilt in the snapshot's order.
     */
    public void filter(String text) {
        boards.clear();
        for(Board b : originalBoards) {
            if(b.getTitle().toLowerCase().contains(text.toLowerCase())) {
                boards.add(b);
            }
        }
        notifyDataSetChanged();
    }
}
