/*
 * Multi-tag editor on the flow-button base class. getStandartNewAction opens SelectTagDialog with
 * the current tags and hands the picked list and the add button to the base class's
 * performObjectAddition. getStandartNewAction2 does the adding itself: it appends the picks,
 * clears the views and re-adds each tag button and then the add button on 100 ms steps, each
 * fading in.
 */
package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.cutom_controls.abs.FlowButtonsControllerAbs;
import com.melnoza.melnoza.dialogs.SelectTagDialog;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;

import java.util.List;

public class FlowButtonsTagsController extends FlowButtonsControllerAbs<String>{

    public FlowButtonsTagsController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FlowButtonsTagsController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowButtonsTagsController(Context context) {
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
        return getContext().getString(R.string.FlowButtonsTagsController_add_tag);
    }

    public Action getStandartNewAction2(final Button addButton) {
        return new Action() {
            
            @Override
            public void execute() {
                
                // One 300 ms AlphaAnimation from invisible to opaque is shared by every button
                // started below.
                final AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
                fadeIn.setDuration(300);
                
                new SelectTagDialog(getContext(), objects, new TAction<List<String>>() {
                    @Override
                    public void execute(final List<String> param) {
                        
                        // Picked tags are appended to objects before the views are rebuilt from
                        // it.
                        objects.addAll(param);
                        
                        removeAllViews();
                        
                        
                        // Each button is posted 100 ms after the previous one: with three tags
                        // they appear at 100, 200 and 300 ms and the add button at 400 ms.
                        int time = 0;
                        Handler handler = new Handler();
                        
                        for (final String s : objects) {
                            time += 100;
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    Button b = FlowButtonsTagsController.this.addNew(s, false);
                                    b.startAnimation(fadeIn);
                                }
                            }, time);
                        }
                        
                        time += 100;
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // Added last so the add button stays at the end of the flow.
                                addView(addButton);
                                addButton.startAnimation(fadeIn);
                            }
                        }, time);
                    }
                }).show();
            }
        };
    }
    
    @Override
    public Action getStandartNewAction(final Button addButton) {
        return new Action() {
            
            @Override
            public void execute() {
                new SelectTagDialog(getContext(), objects, new TAction<List<String>>() {

                    @Override
                    public void execute(List<String> param) {
                        // Here the list update and the view rebuild are left to the base class's
                        // performObjectAddition.
                        performObjectAddition(param, addButton);
                    }
                }).show();
            }
        };
    }
    

    @Override
    protected String getStringValue(String s) {
        // Pads the label with one space on each side, e.g. "red" becomes " red ".
        return " " + s + " ";
    }

    
}
