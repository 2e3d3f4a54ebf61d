/*
 * Lists users as rows with a name, a round profile picture and a plus or check mark, and tracks
 * which users are selected. Each row is a MutablePair of a user and its selected flag. Unselected
 * active users come first, followed by the already selected users flagged true. Tapping a row
 * flips its flag and redraws. When a TAction callback is given, the mark button is hidden and the
 * tapped user is also handed to that callback. getSelectedUsers reads back the flagged users.
 */
package com.melnoza.melnoza.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.MutablePair;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.BitmapUtils;
import com.melnoza.melnoza.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectOwnerAdapter extends BaseAnimatedAdapter {

    private Context context;
    private List<MutablePair<User, Boolean>> users = new ArrayList<>();
    /**
     * Set only by the first constructor and read in init, so it must be assigned before init runs;
     * the second constructor leaves it null, and every row then starts unselected.
     */
    private List<User> selectedUsers;
    private TAction<User> action = null;

    public SelectOwnerAdapter(Context context, List<User> activeUsers, List<User> selectedUsers) {
        this.selectedUsers = selectedUsers;
        init(context, activeUsers);
    }

    public SelectOwnerAdapter(Context context, List<User> activeUsers, TAction<User> action) {
        init(context, activeUsers);
        this.action = action;
    }

    /**
     * Selected users are removed from the caller's activeUsers list, which mutates it, and are
     * then appended flagged true. Example: active [A, B, C] and selected [B] give rows A(false),
     * C(false), B(true). A selected user who is not active is still appended. Matching relies on
     * User.equals.
     */
    private void init(Context context, List<User> activeUsers) {
        this.context = context;
        this.users = new ArrayList<>();
        if (selectedUsers != null) {
            for (User user : selectedUsers) {
                if (activeUsers.contains(user)) {
                    activeUsers.remove(user);
                }
            }
        }

        for (User u : activeUsers) {
            users.add(new MutablePair<>(u, false));
        }
        if (selectedUsers != null) {
            for (User user : selectedUsers) {
                users.add(new MutablePair<>(user, true));
            }
        }
    }

    public static class ViewHolderItem {
        TextView ownerName;
        ImageView ownerImage;
        ImageButton plusVImageButotn;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.owner_select_row_item, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.ownerImage = (ImageView) convertView
                    .findViewById(R.id.select_owner_item_image);
            viewHolder.ownerName = (TextView) convertView
                    .findViewById(R.id.select_owner_item_text);
            viewHolder.plusVImageButotn = (ImageButton) convertView
                    .findViewById(R.id.owner_select_btn);
            convertView.setTag(viewHolder);

        } else { // recycle old view
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        // action is fixed for the adapter's lifetime, so the button is hidden on every row and
        // never needs to be made visible again.
        if (action != null) {
            viewHolder.plusVImageButotn.setVisibility(View.GONE);
        }

        // Set views
        final ImageView iv = viewHolder.ownerImage;
        iv.setImageResource(R.drawable.placeholder_user_profile_pic);

        final User user = users.get(position).getFirst();
        // The tag names the user the row now shows, so a load started for an earlier user doesn't
        // land here.
        iv.setTag(user);
        if (user != null) {
            viewHolder.ownerName.setText(user.getName());
            // Replaces the plain placeholder with a layered drawable, which stays until the
            // circular picture arrives.
            iv.setImageDrawable(BitmapUtils.getLayeredDrawable(context, null, R.drawable.placeholder_user_profile_pic));
            if(!users.get(position).getSecond()) {
                viewHolder.plusVImageButotn.setImageResource(R.drawable.icon_plus_owner_normal);
            } else {
                viewHolder.plusVImageButotn.setImageResource(R.drawable.icon_v_owner_selected);
            }
            // A new loader is created each time a row is bound; the callback may run after the row
            // has been recycled.
            ImageLoaderUtils loader = new ImageLoaderUtils();
            loader.loadPictureToCircle(context, user.getProfilePicture(), new TAction<Bitmap>() {
                @Override
                public void execute(Bitmap param) {
                    if (iv.getTag() == user)
                        iv.setImageBitmap(param);
                }
            });

            convertView.findViewById(R.id.user_list_layout).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The callback receives the user before the flag flips, and the flag
                            // still flips afterwards, so a picker row also toggles its selection.
                            if(action != null){
                                action.execute(users.get(position).getFirst());
                            }
                            if(!users.get(position).getSecond()) {
                                users.get(position).setSecond(true);
                            }
                            else {
                                users.get(position).setSecond(false);
                            }
                            SelectOwnerAdapter.this.notifyDataSetChanged();
                        }
                    });
        }
        return convertView;
    }

    /**
     * Returns a new list in row order: rows A(false), C(true), B(true) give [C, B].
     */
    public List<User> getSelectedUsers() {
        List<User> selected = new ArrayList<>();

        for (MutablePair<User, Boolean> user : users) {
            if (user.getSecond()) {
                selected.add(user.getFirst());
            }
        }
        return selected;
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
}
