/*
 * Shows a list of users, each row with the user's name and a profile picture loaded through
 * ImageLoaderUtils, and hands the clicked user to action. The constructor copies the given users
 * into the adapter's own list. Rows are recycled through a view holder, and the image view's tag
 * records which user it currently shows so that a picture arriving after the row was reused is
 * dropped.
 */
package com.melnoza.melnoza.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.BitmapUtils;
import com.melnoza.melnoza.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

public class DescriptionOwnerAdapter extends BaseAnimatedAdapter {

    private final List<User> users = new ArrayList<>();
    private Context context;
    /**
     * Receives the clicked user; when null, clicks do nothing.
     */
    private TAction<User> action;

    public DescriptionOwnerAdapter(Context context, List<User> users, TAction<User> action) {
        init(context, users);
        this.action = action;
    }

    /**
     * Copies the element references, so adding to or removing from the caller's list later does
     * not change the rows.
     */
    private void init(Context context, List<User> users) {
        this.context = context;
        for (User u : users) {
            this.users.add(u);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        // inflate the item layout
        // get the reference of item view's
        if(convertView == null) {

            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.description_owner_adapter, parent, false);

            // well set up the ViewHolder
            viewHolder = new ViewHolderItem();
            viewHolder.ownerImage = (ImageView) convertView.findViewById(R.id.owner_item_image);
            viewHolder.ownerName = (TextView) convertView.findViewById(R.id.owner_item_text);

            // store the holder with the view.
            convertView.setTag(viewHolder);

        } else {
            // well reuse the ViewHolder
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        final ImageView iv = viewHolder.ownerImage;
        // Reset before binding so a recycled row does not keep the previous user's picture while
        // the new one loads.
        iv.setImageResource(R.drawable.placeholder_user_profile_pic);
        // object item based on the position
        final User user = users.get(position);
        // The tag names the user the row now shows, so a load started for an earlier user doesn't
        // land here.
        iv.setTag(user);

        // assign values if the object is not null
        if(user != null) {
            viewHolder.ownerName.setText(user.getName());
            // The placeholder is then replaced by a drawable BitmapUtils builds from the same
            // placeholder resource.
            iv.setImageDrawable(BitmapUtils.getLayeredDrawable(context, null, R.drawable.placeholder_user_profile_pic));

            ImageLoaderUtils.loadPicture(user.getProfilePicture(), new TAction<Bitmap>() {
                @Override
                public void execute(Bitmap param) {
                    // Compared by reference: if the view was rebound to another user before the
                    // load finished, the tag differs and the bitmap is discarded; a null bitmap
                    // keeps the placeholder.
                    if (param != null && iv.getTag() == user) {
                        iv.setImageBitmap(param);
                    }
                }
            });
            // The click looks up the user by the captured position at click time, not the user
            // bound here.
            convertView.findViewById(R.id.owner_list_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (action != null) {
                        action.execute(users.get(position));
                    }
                }
            });
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolderItem {
        ImageView ownerImage;
        TextView ownerName;
    }
}
