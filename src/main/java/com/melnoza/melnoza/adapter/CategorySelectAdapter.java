/*
 * Backs a list of tag rows where at most one tag ends up selected by clicking, each row being a
 * name paired with a selected flag. Two lists hold the pairs: originalList keeps every tag and
 * models holds the rows shown, which filter rebuilds from originalList by case-insensitive
 * substring match. A click clears the flags in both lists, toggles the clicked tag, reports
 * through selectionChangeAction whether any shown tag is selected, and redraws. getSelectedTags
 * and isSomeOneSelected read only models, so they see just the shown rows.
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

public class CategorySelectAdapter extends BaseAnimatedAdapter {
    /**
     * Rows currently shown; list positions index into this list. Until filter runs it holds pair
     * objects separate from originalList's, with the same names and flags.
     */
    private final List<MutablePair<String,Boolean>> models = new ArrayList<>();
    /**
     * Every tag given to a constructor or to addItem, in display order; filter always rebuilds
     * models from this list.
     */
    private final List<MutablePair<String,Boolean>> originalList = new ArrayList<>();
    private Context context;
    private TAction<Boolean> selectionChangeAction;
    private TAction<String> onSpecificClickAction;
    /**
     * Names that start selected; an empty list when the four-argument constructor gets null, and
     * left null by the three-argument constructor.
     */
    private List<String> oldSelectedTags;

    /**
     * Every tag starts unselected, and each name gets two distinct pairs, one per list, so a flag
     * set on one pair is not seen on the other.
     */
    public CategorySelectAdapter(Context context, List<String> model, TAction<Boolean> selectionChangeAction) {
        this.context = context;
        this.selectionChangeAction = selectionChangeAction;
        for (String name : model) {
            this.originalList.add(new MutablePair<String, Boolean>(name, false));
            this.models.add(new MutablePair<String, Boolean>(name,false));
        }
    }

    /**
     * Old tags go first, marked selected, then the remaining names unselected: model [a, b, c]
     * with old [b] gives rows b (selected), a, c. An old tag missing from model is still added,
     * and old names are removed from the caller's list.
     */
    public CategorySelectAdapter(Context context, List<String> model, TAction<Boolean> selectionChangeAction, List<String> oldSelectedTags){
        if (oldSelectedTags != null) {
            this.oldSelectedTags = oldSelectedTags;
        } else {
            this.oldSelectedTags = new ArrayList<>();
        }
        this.context = context;
        this.selectionChangeAction = selectionChangeAction;
        if (oldSelectedTags != null) {
            // previously selected tags come first, already marked as selected
            for(String oldSelected:oldSelectedTags) {
                if (model.contains(oldSelected)) {
                    // remove drops only the first occurrence, so a name listed twice in model
                    // still appears once as an unselected row.
                    model.remove(oldSelected);
                }
                models.add(new MutablePair<>(oldSelected, true));
                originalList.add(new MutablePair<>(oldSelected, true));
            }
        }
        for (String name : model) {
            this.originalList.add(new MutablePair<>(name, false));
            this.models.add(new MutablePair<>(name,false));
        }
    }

    public TAction<String> getOnSpecificClickAction() {
        return onSpecificClickAction;
    }

    public void setOnSpecificClickAction(TAction<String> onSpecificClickAction) {
        this.onSpecificClickAction = onSpecificClickAction;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        // inflate the item layout
        // get the reference of item view's
        if(convertView == null) {

            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tag_select_item, parent, false);

            // well set up the ViewHolder
            viewHolder = new ViewHolderItem();
            viewHolder.tagLayout = (RelativeLayout) convertView.findViewById(R.id.tag_select_layout);
            viewHolder.titleTexView = (TextView) convertView.findViewById(R.id.tag_select_text);
            viewHolder.vOrPlus = (ImageView) convertView.findViewById(R.id.tag_select_v);

            // store the holder with the view.
            convertView.setTag(viewHolder);

        } else {
            // well reuse the ViewHolder
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        // object item based on the position
        final MutablePair<String,Boolean> tag = models.get(position);
        // Before any filter this is the twin of tag at the same index in originalList. After a
        // filter, models holds originalList's own pairs, so tag is its own original.
        final MutablePair<String,Boolean> tagOriginal = originalList.contains(tag) ? tag : originalList.get(position);


        // assign values if the object is not null
        if(tag != null) {
            viewHolder.titleTexView.setText(tag.getFirst());
            if(!tag.getSecond()) {
                viewHolder.tagLayout.setBackgroundResource(R.drawable.btn_tag_text_normal);
                viewHolder.vOrPlus.setImageResource(R.drawable.icon_plus_tag_normal);
                viewHolder.titleTexView.setTextColor(context.getResources().getColor(R.color.nice_green));
            } else {
                viewHolder.tagLayout.setBackgroundResource(R.drawable.btn_tag_text_selcted);
                viewHolder.vOrPlus.setImageResource(R.drawable.icon_v_tag_selected);
                viewHolder.titleTexView.setTextColor(context.getResources().getColor(R.color.cream_white));
            }



            // The listener is set on every bind so it captures this position's pair rather than
            // one from an earlier use of the recycled view.
            viewHolder.tagLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKayboard(view);
                    if (onSpecificClickAction != null) {
                        onSpecificClickAction.execute(tag.getFirst());
                    }
                    // Read before the clearing loops, which would set it false; this lets a click
                    // on the selected tag unselect it and leave nothing selected.
                    boolean wasSelected = tag.getSecond();
                    // single selection: clear every tag, then toggle the clicked one
                    for (MutablePair<String,Boolean> model:models) {
                        model.setSecond(false);
                    }
                    // The full list is cleared too, so no hidden tag stays selected; the clicked
                    // tag's flag is written to both lists.
                    for (MutablePair<String,Boolean> model:originalList) {
                        model.setSecond(false);
                    }
                    // With a selected and b not, clicking b clears all and sets b true; clicking b
                    // again clears all and leaves b false.
                    if (!wasSelected) {
                        tag.setSecond(true);
                        tagOriginal.setSecond(true);
                    }else{
                        tag.setSecond(false);
                        tagOriginal.setSecond(false);
                    }
                    if (selectionChangeAction != null){
                        selectionChangeAction.execute(isSomeOneSelected());
                    }
                    // Every row is redrawn because flags of rows other than the clicked one may
                    // have changed.
                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }

    /**
     * Hides the soft keyboard for the window holding the clicked view, using the HIDE_NOT_ALWAYS
     * flag.
     */
    private void hideKayboard(View view){
        InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private boolean isSomeOneSelected(){
        for (MutablePair<String,Boolean> p:models){
            if (p.getSecond()){
                return true;
            }
        }
        return false;
    }

    /**
     * Names of flagged pairs in shown order; empty when none is flagged, and a flagged pair hidden
     * by the filter is left out.
     */
    public List<String> getSelectedTags(){
        List<String> selectedTags = new ArrayList<>();
        for (MutablePair<String, Boolean> tag : models){
            if (tag.getSecond()){
                selectedTags.add(tag.getFirst());
            }
        }
        return selectedTags;
    }

    /**
     * The new tag goes to the top of both lists as separate pairs, selected, without clearing
     * other flags, so it can be selected alongside another tag.
     */
    public void addItem(String tagText){
        models.add(0, new MutablePair<String, Boolean>(tagText, true));
        originalList.add(0, new MutablePair<String, Boolean>(tagText, true));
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
        // The position serves as id, so ids shift whenever filter or addItem changes models.
        return position;
    }

    /**
     * Keeps pairs whose name contains the text ignoring case, in originalList order; an empty text
     * keeps every tag, and "ca" keeps "Cat" and "Vacation".
     */
    public void filter(String characterText) {
        models.clear();
        for (MutablePair<String,Boolean> model:originalList) {
            if (model.getFirst().toLowerCase().contains(characterText.toLowerCase())) {
                models.add(model);
            }
        }
        notifyDataSetChanged();
    }

    public static class ViewHolderItem {
        RelativeLayout tagLayout;
        TextView titleTexView;
        ImageView vOrPlus;
    }
}
