/*
 * Single-choice category picker on the flow-button base class. Tapping a shown category button
 * opens SelectCategoryDialog with the current list. The chosen BoardCategory's name replaces the
 * whole list, and its id is kept for getCategoryId. restartObjects redraws every button from
 * objects, each wired back to the same dialog.
 */
package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.cutom_controls.abs.FlowButtonsControllerAbs;
import com.melnoza.melnoza.dialogs.SelectCategoryDialog;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.BoardCategory;

import java.util.ArrayList;
import java.util.List;

public class FlowButtonsCategoriesController extends FlowButtonsControllerAbs<String>{

    /**
     * Null until a category is chosen in the dialog, then the id of the latest choice.
     */
    private Long categoryId = null;
    
    public FlowButtonsCategoriesController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FlowButtonsCategoriesController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowButtonsCategoriesController(Context context) {
        super(context);
    }

    @Override
    public ColorStateList getNormalTextColorStateList() {
        return getResources().getColorStateList(R.color.tag_color);
    }

    @Override
    public int getSelectedTextColor() {
        return getResources().getColor(R.color.nice_white);
    }

    @Override
    public int getBackGround() {
        return R.drawable.bkg_tag;
    }

    @Override
    public String getEditableModeString() {
        return getContext().getString(R.string.FlowButtonsTagsController_change_category);
    }

    @Override
    public Action getStandartNewAction(final Button addButton) {
        return new Action() {
            
            @Override
            public void execute() {
   
                new SelectCategoryDialog(getContext(), objects, new TAction<BoardCategory>() {

                    @Override
                    public void execute(BoardCategory param) {
                        // The single name is wrapped in a list for performObjectAddition, which
                        // clears objects first, so after a pick objects holds exactly one name.
                        List<String> category = new ArrayList<String>();
                        category.add(param.getName());
                        categoryId = param.getId();
                        // A null button means restartObjects adds no trailing add button, so only
                        // the category button remains.
                        performObjectAddition(category, null);
                    }
                }).show();
            }
        };
    }
    
    @Override
    protected void performObjectAddition(List<String> newElement, Button btn) {
        objects.clear();
        objects.addAll(newElement);
        restartObjects(btn);
    }
    
    @Override
    protected void restartObjects(View addButton)
    {
        removeAllViews();
        for(String s : objects){
            final Button b = addNew(s, false);
            b.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    // Each category button reopens the picker itself; this override's action does
                    // not use the button it is given.
                    getStandartNewAction(b).execute();
                }
            });
            b.startAnimation(fadeIn);
        }
        if(addButton != null){
            addView(addButton);
        }
    }

    @Override
    protected String getStringValue(String s) {
        // Pads the label with one space on each side, e.g. "Cars" becomes " Cars ".
        return " " + s + " ";
    }

    public Long getCategoryId() {
        return categoryId;
    }
    
}
