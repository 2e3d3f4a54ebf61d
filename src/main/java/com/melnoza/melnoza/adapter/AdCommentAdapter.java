/*
 * Fills list rows with comments, showing for each the commenter's name, how long ago the comment
 * was posted, its text and a circular profile picture. getView reuses rows through a holder stored
 * in the row's tag. The photo view's own tag records which comment the row currently shows, so
 * picture loads that finish late are discarded. Tapping the picture opens the commenter's profile.
 * The list passed in is stored as is and read on every getCount, getItem and getView call.
 */
package com.melnoza.melnoza.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.models.Comment;
import com.melnoza.melnoza.utils.DateUtils;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.melnoza.melnoza.utils.ImageLoaderUtils;
import com.melnoza.melnoza.utils.NullVerifier;

import java.util.Date;
import java.util.List;

public class AdCommentAdapter extends BaseAnimatedAdapter
{
    private Activity activity;
    /**
     * Read directly by getCount, getItem and getView, so each list position maps to that list
     * index.
     */
    private final List<Comment> comments ;

    public AdCommentAdapter(Activity activity, List<Comment> comments)
    {
        this.activity = activity;
        this.comments = comments;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolderItem viewHolder;
        // A new row is inflated only when there is none to recycle; its four child views are
        // looked up once and kept in a holder set as the row's tag, so recycled rows skip the
        // lookups.
        if (convertView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.ad_comment_row_item, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.comment_item_name);
            viewHolder.timeAgoTextView = (TextView) convertView.findViewById(R.id.comment_item_time_ago );
            viewHolder.commentTextView = (TextView) convertView.findViewById(R.id.comment_item_comment );
            viewHolder.photo = (ImageView) convertView.findViewById(R.id.comment_item_image);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolderItem)convertView.getTag();
        }
        final Comment comment = comments.get(position);

        // The placeholder is set before anything else because a recycled row still shows the
        // previous commenter's picture until the load below calls back. The tag names the comment
        // the row now shows, so a load started for an earlier comment doesn't land here.
        viewHolder.photo.setImageResource(R.drawable.placeholder_user_profile_pic);
        viewHolder.photo.setTag(comment);
        if(viewHolder.photo != null && comment != null && comment.getUser() != null && activity != null)
        {
            NullVerifier.setOnClickListener(viewHolder.photo,
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0) {
                            FlurryManager.sendActionEvent("View Commenter's Profile", null);
                            FragmentLoader.loadAndPushBack(activity, MyProfileFragment.getOtherProfileInstance(comment.getUser()));
                        }
                    });
        }

        if(comment != null)
        {
            if(comment.getUser() != null)
                viewHolder.nameTextView.setText(comment.getUser().getName());
            // The elapsed time is now minus the post time in milliseconds; a comment posted 90000
            // ms ago passes 90000 to getMinDisplayAgoString.
            viewHolder.timeAgoTextView.setText( " " + (new DateUtils()).getMinDisplayAgoString(new Date().getTime()-comment.getPostTime().getTime()));
            viewHolder.commentTextView.setText(comment.getComment());
        }
        // The circular profile picture loads asynchronously and replaces the placeholder only when
        // the callback arrives while the row still shows this comment.
        if(comment != null && comment.getUser() != null)
        {
            final ViewHolderItem item = viewHolder;
            new ImageLoaderUtils().loadPictureToCircle(activity, comment.getUser().getProfilePicture(), new TAction<Bitmap>() {
                @Override
                public void execute(Bitmap param) {
                    // Compared with == rather than equals, so only this exact Comment instance
                    // matches, even if another comment has equal fields.
                    if (item.photo.getTag() == comment)
                        item.photo.setImageBitmap(param);
                }
            });
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position)
    {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift when items are inserted into or removed
        // from the list.
        return position;
    }


    /**
     * Holds the row's child views so getView reaches them through the tag instead of searching the
     * layout on every bind.
     */
    private static class ViewHolderItem {
        TextView nameTextView;
        TextView timeAgoTextView;
        TextView commentTextView;
        ImageView photo;
    }


}
