/*
 * Tag list whose buttons toggle between selected and normal on tap. init adds the tags through the
 * base class's addGroup, then gives each Button child a toggle listener. The selected state lives
 * only in each button's tag, non-null meaning selected, which getSelected reads and setSelected
 * and clearSelection change. Each toggle and each clearSelection pass sends the button's text to
 * buttonClickedDelegate, so the delegate must be set before a button is tapped or either method
 * runs.
 */
package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.utils.DpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FlowButtonsTagsSelectableController extends FlowButtonsTagsController {

    /**
     * Receives a button's text on every toggle in either direction; the call itself does not say
     * whether the button was selected or cleared.
     */
    private TAction<String> buttonClickedDelegate;
    
    public FlowButtonsTagsSelectableController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FlowButtonsTagsSelectableController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowButtonsTagsSelectableController(Context context) {
        super(context);
    }
    
    /**
     * Resets every button to unselected, including ones already unselected, and calls the delegate
     * for each. It uses the bkg_tag_normal background, while a tap that deselects uses bkg_tag.
     */
    public void clearSelection() {
        for(int i = 0; i < this.getChildCount(); i++){
            View view = getChildAt(i);
            if(view instanceof Button){
                Button btn = ((Button)view);
                btn.setTag(null);
                btn.setBackgroundResource(R.drawable.bkg_tag_normal);
                btn.setTextColor(getNormalTextColorStateList());
                int pad = DpUtils.getPixelsFromDP(getContext(), 2);
                // Padding is reapplied after the background change, since setting a background
                // resource can replace the padding with the drawable's own.
                btn.setPadding(pad, pad, pad, pad);
                buttonClickedDelegate.execute(btn.getText().toString());
            }
        }
    }
    
    public void init(Set<String> tags){
        // Only Button children get listeners; any other child view is skipped.
        addGroup(tags); 
        for(int i = 0; i < this.getChildCount(); i++){
            View view = getChildAt(i);
            if(view instanceof Button){
                final Button btn = ((Button)view);
                btn.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        // A null tag means unselected; the "SELECTED" string only marks the state.
                        if(btn.getTag() == null){
                            btn.setTag("SELECTED");
                            btn.setTextColor(getResources().getColor(R.color.full_white));
                            btn.setBackgroundResource(R.drawable.bkg_tag_pressed);
                            int pad = DpUtils.getPixelsFromDP(getContext(), 2);
                            btn.setPadding(pad, pad, pad, pad);
                            buttonClickedDelegate.execute(btn.getText().toString());
                        } else {
                            btn.setTag(null);
                            btn.setTextColor(getResources().getColorStateList(R.color.tag_color));
                            btn.setBackgroundResource(R.drawable.bkg_tag);
                            int pad = DpUtils.getPixelsFromDP(getContext(), 2);
                            btn.setPadding(pad, pad, pad, pad);
                            buttonClickedDelegate.execute(btn.getText().toString());
                        }
                    }
                });
            }
        }
    }
    
    public  List<String>    getSelected()
    {
        List<String> ret = new ArrayList<String>();
        for(int i = 0; i < this.getChildCount(); i++){
            View view = getChildAt(i);
            if(view instanceof Button){
                Button btn = ((Button)view);
                // Texts of buttons with a non-null tag, in child order; empty when nothing is
                // selected.
                if(btn.getTag() != null){
                    ret.add(btn.getText().toString());
                }
            }
        }
        return ret;
    }
    
    /**
     * Selects through performClick, which toggles, so a button that is already selected and named
     * in tags becomes unselected; buttons not named are left as they are, and each click also
     * fires the delegate.
     */
    public void setSelected(List<String> tags)
    {
        for(int i = 0; i < this.getChildCount(); i++){
            View view = getChildAt(i);
            if(view instanceof Button){
                Button btn = ((Button)view);
                if(tags.contains(btn.getText().toString())){
                    btn.performClick();
                }
            }
        }
    }

    public TAction<String>  getButtonClickedDelegate() {
        return buttonClickedDelegate;
    }

    public void setButtonClickedDelegate(TAction<String> onButtonClickDelegate) {
        this.buttonClickedDelegate = onButtonClickDelegate;
    }
    
    

}
