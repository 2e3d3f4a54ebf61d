/*
 * Shows tag strings as selectable rows and filters them by substring. Each tag is a MutablePair of
 * its text and a selected flag. originalList holds every tag, and models holds the tags currently
 * shown. A tap flips the flag on the shown pair and on its counterpart in originalList, so the
 * choice survives refiltering. The tap then reports through selectionChangeAction whether any
 * shown tag is selected. getSelectedTags reads the selection from the shown list only.
 */
package com.melnoza.melnoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.MutablePair;

import java.util.ArrayList;
import java.util.List;

public class TagSelectAdapter extends BaseAnimatedAdapter {

    private Context context;
    private TAction<Boolean> selectionChangeAction;
    /**
     * Until the first filter, models and originalList hold separate pair objects with equal
     * contents; filter refills models with originalList's own pairs.
     */
    private final List<MutablePair<String, Boolean>> models = new ArrayList<>();
    private final List<MutablePair<String, Boolean>> originalList = new ArrayList<>();
    private List<String> oldSelectedTags;

    public TagSelectAdapter(Context context, List<String> models, TAction<Boolean> selChanged) {
        this.context = context;
        this.selectionChangeAction = selChanged;
        for(String s : models) {
            originalList.add(new MutablePair<>(s, false));
            this.models.add(new MutablePair<>(s, false));
        }
    }

    /**
     * Previously selected tags come first, flagged true, and the remaining strings follow
     * unselected. For example, models [a, b, c] with old tags [b] give b(true), a, c. Inside this
     * constructor the parameter models shadows the field, so this.models means the field.
     */
    public TagSelectAdapter(Context context, List<String> models, TAction<Boolean> selChanged, List<String> oldSelectedTags) {
        if(oldSelectedTags != null)
            this.oldSelectedTags  = oldSelectedTags;
        else
            this.oldSelectedTags  = new ArrayList<>();
        this.context = context;
        this.selectionChangeAction = selChanged;
        if(oldSelectedTags != null) {
            for (String tag : oldSelectedTags) {
                // This removes the tag from the caller's list passed in, not from the field.
                if (models.contains(tag)) {
                    models.remove(tag);
                }
                this.models.add(new MutablePair<>(tag, true));
                originalList.add(new MutablePair<>(tag, true));
            }
        }
        for(String s : models) {
            originalList.add(new MutablePair<>(s, false));
            this.models.add(new MutablePair<>(s, false));
        }
    }

    public static class ViewHolderItem {
        RelativeLayout tagLayout;
        TextView titleTexView;
        ImageView vOrPlus;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tag_select_item, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.tagLayout = (RelativeLayout) convertView
                    .findViewById(R.id.tag_select_layout);
            viewHolder.titleTexView = (TextView) convertView
                    .findViewById(R.id.tag_select_text);
            viewHolder.vOrPlus = (ImageView) convertView
                    .findViewById(R.id.tag_select_v);

            convertView.setTag(viewHolder);

        } else { // recycle old view
            viewHolder = (ViewHolderItem) convertView.getTag();
        }
        // Set views
        final MutablePair<String, Boolean> tag = models.get(position);
        // Before any filter this is the twin of tag at the same index in originalList. After a
        // filter, models holds originalList's own pairs, so tag is its own original.
        final MutablePair<String, Boolean> tagOriginal = originalList.contains(tag) ? tag : originalList.get(position);

        if (tag != null) {
            viewHolder.titleTexView.setText(tag.getFirst());
            // An unselected tag is drawn as a plus on the normal background; a selected tag gets a
            // check mark on the selected background.
            if(!tag.getSecond()) {
                viewHolder.tagLayout.setBackgroundResource(R.drawable.btn_tag_text_normal);
                viewHolder.vOrPlus.setImageResource(R.drawable.icon_plus_tag_normal);
                viewHolder.titleTexView.setTextColor(context.getResources().getColor(R.color.nice_green));
            }
            else {
                viewHolder.tagLayout.setBackgroundResource(R.drawable.btn_tag_text_selcted);
                viewHolder.vOrPlus.setImageResource(R.drawable.icon_v_tag_selected);
                viewHolder.titleTexView.setTextColor(context.getResources().getColor(R.color.cream_white));
            }


            viewHolder.tagLayout.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Hides the soft keyboard from the tapped view's window before
                            // toggling.
                            hideKayboard(v);
                            if (!tag.getSecond()) {
                                tag.setSecond(true);
                                tagOriginal.setSecond(true);
                            } else {
                                tag.setSecond(false);
                                tagOriginal.setSecond(false);
                            }
                            // isSomeOneSelected only scans the shown list, so a selected tag
                            // hidden by the current filter does not count.
                            if(selectionChangeAction != null)
                                selectionChangeAction.execute(isSomeOneSelected());
                            TagSelectAdapter.this.notifyDataSetChanged();
                        }
                    }
            );
        }
        return convertView;
    }

    private void hideKayboard(View v) {
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Stops at the first selected pair; an empty list gives false.
     */
    private boolean isSomeOneSelected() {
        boolean selected = false;
        for(MutablePair<String, Boolean> tag : models) {
            if(tag.getSecond()) {
                selected = true;
                break;
            }
        }
        return selected;
    }

    /**
     * Reads only models, so selected tags hidden by the filter are left out: with "red" and "blue"
     * selected and the filter "re", the result is ["red"].
     */
    public List<String> getSelectedTags() {
        List<String> tags = new ArrayList<>();

        for(MutablePair<String, Boolean> tag : models) {
            if(tag.getSecond()) {
                tags.add(tag.getFirst());
            }
        }
        return tags;
    }

    /**
     * The new tag is inserted selected at index 0 of both lists, which keeps their indices aligned
     * for the fallback lookup in getView. Duplicate tags are not checked for.
     */
    public void addItem(String tag) {
        models.add(0, new MutablePair<>(tag, true));
        originalList.add(0, new MutablePair<>(tag, true));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Case-insensitive substring match over originalList; empty text restores every tag with its
     * current flag.
     */
    public void filter(String text) {
        models.clear();
        for(MutablePair<String, Boolean> pair : originalList) {
            if(pair.getFirst().toLowerCase().contains(text.toLowerCase())) {
                models.add(pair);
            }
        }
        notifyDataSetChanged();
    }
}
