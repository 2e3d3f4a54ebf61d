/*
 * Shows a set of values as a row of tag-style buttons that wrap across lines, with an optional
 * trailing add button. Values are kept in the shared `objects` set. `addNew` and `addGroup` store
 * a value and append its button straight away. `performObjectAddition`, `remove` and
 * `setEditableMode` change the set and then call `restartObjects`, which clears every child and
 * re-inflates one faded-in button per stored value, with the add button last. A tap on a value
 * button passes that value to the listener from `setOnFlowButtonClickListener`. Subclasses supply
 * the label of each value, the background, and the action behind the add button.
 */
package com.melnoza.melnoza.cutom_controls.abs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.cutom_controls.FlowLayout;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.utils.DpUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class FlowButtonsControllerAbs<T> extends FlowLayout {

    private TAction<T> onClickAction = null;
    /**
     * `setClickable` only stores this flag; it is applied to value buttons as they are created, so
     * buttons that already exist keep their old state until the next redraw.
     */
    private boolean isClickable = true;

    /**
     * Being a hash set, equal values are stored once and redraw order follows hashing, not
     * insertion order.
     */
    protected HashSet<T> objects = new HashSet<T>();
    /**
     * One animation instance is shared by every button that `restartObjects` redraws.
     */
    protected final AlphaAnimation fadeIn = new AlphaAnimation(0, 1);

    public abstract String getEditableModeString();
    public abstract Action getStandartNewAction(final Button button);
    public abstract int getBackGround();
    protected abstract String getStringValue(final T object);

    // ######################## LIFECYCLE METHODS ########################

    public FlowButtonsControllerAbs(Context context) {
        super(context);
        init();
    }
    public FlowButtonsControllerAbs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public FlowButtonsControllerAbs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public boolean isClickable() {
        return isClickable;
    }
    @Override
    public void setClickable(boolean isClickable) {
        this.isClickable = isClickable;
    }

    private void init() {

        fadeIn.setDuration(300);
    }

    /**
     * The empty button is first attached as the last child, then `restartObjects` removes it
     * together with all value buttons and re-adds it after them, so the add button always ends up
     * last.
     */
    public void setEditableMode() {

        final Button b = addNewEmpty();
        b.setText(getEditableModeString());
        b.setTextColor(this.getResources().getColor(R.color.gray_seperator));
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getStandartNewAction(b).execute();
            }
        });
        restartObjects(b);
    }

    public ColorStateList getNormalTextColorStateList() {

        return this.getResources().getColorStateList(R.color.owner_color);
    }
    public int getSelectedTextColor() {

        return this.getResources().getColor(R.color.nice_white);
    }

    public Button addNew(T s) {

        return addNew(s, true);
    }
    /**
     * `restartObjects` passes false so that redrawing does not re-add values that are already in
     * the set.
     */
    protected Button addNew(final T s, final boolean storeThis) {

        if (storeThis) {
            objects.add(s);
        }

        final int pad = DpUtils.getPixelsFromDP(getContext(), 2);
        // Inflating with this view as root attaches the layout and returns this view, so the new
        // button is the last child; the cast needs the root of `tag_button` to be a `Button`.
        Button b = (Button)((FlowButtonsControllerAbs)this.inflate(getContext(), R.layout.tag_button, this)).getChildAt(this.getChildCount() - 1);
        b.setText(getStringValue(s));
        b.setTextSize(14);
        b.setBackgroundResource(this.getBackGround());
        b.setPadding(pad, pad, pad, pad);
        b.setTextColor(this.getNormalTextColorStateList());
        b.setClickable(isClickable);
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onClickAction != null) {
                    onClickAction.execute(s);
                }
            }
        });

        return b;
    }

    /**
     * Nothing is redrawn when the value was not in the set; with false, any add button that was
     * shown is dropped by the rebuild.
     */
    public void remove(T s, boolean withNewEmpty) {

        if (objects.remove(s)) {

            if (withNewEmpty) {
                setEditableMode();
            }
            else {
                restartObjects(null);
            }
        }
    }

    private Button addNewEmpty() {
        final int pad = DpUtils.getPixelsFromDP(getContext(), 2);
        Button b = (Button)((FlowButtonsControllerAbs)this.inflate(getContext(), R.layout.tag_button, this)).getChildAt(this.getChildCount() - 1);
        b.setBackgroundResource(R.drawable.bkg_empty_normal);
        b.setTextSize(14);
        b.setPadding(pad, pad, pad, pad);
        return b;
    }

    /**
     * New values are appended after the current last child without a redraw, so they can land
     * after an existing add button.
     */
    public void addGroup(Set<T> group) {

        for (T s : group) {

            if (!objects.contains(s)) {

                addNew(s);
            }
        }
    }
    /**
     * Returns the live set, so callers' changes show up only at the next redraw.
     */
    public HashSet<T> getGroup() {

        return objects;
    }

    protected void performObjectAddition(List<T> newElement, Button addButton) {

        // Add new objects to list
        objects.addAll(newElement);

        // Redraw all objects
        restartObjects(addButton);
    }
    protected void restartObjects(View addButton) {

        // This also detaches addButton when it is already a child. Without that, addView below would
        // fail because the view would still have a parent.
        removeAllViews();
        for (final T s : objects) {

            Button b = addNew(s, false);
            b.startAnimation(fadeIn);
        }

        if (addButton != null) {

            addView(addButton);
        }
    }

    // ######################## GETTERS & SETTERS ########################

    public void setOnFlowButtonClickListener(TAction<T> onClickAction) {

        this.onClickAction = onClickAction;
    }
}
