/*
 * An expandable two-choice picker: a header row toggles a list open or closed with a 300 ms
 * vertical scale animation, and each of the two list rows sets the selection index to 0 or 1. The
 * selected field is the only selection state. setMarkings turns it into a blue highlight on one
 * row and copies that row's text into the header result text. It runs after init, after open,
 * after each row tap and from setSelectedToUi. open and close both run the optional onClickAction
 * before they animate.
 */
package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.Action;

public class SlidingLanguagePicker extends LinearLayout {
    private DatePicker dp;
    private TimePicker tp;
    private String title;
    /**
     * Index of the highlighted row: 0 for the eng row and 1 for the heb row. Any other value
     * highlights no row (see setMarkings).
     */
    private int selected=0;
    /**
     * Optional callback. It runs at the start of both open and close, before the animation; while
     * it is null nothing is called.
     */
    private Action onClickAction;
	private	 Context context;
    // The list stays VISIBLE while it shrinks, so the header reads whether it was last opened.
    private boolean opened = false;

    public SlidingLanguagePicker(Context context) {
        super(context);
		this.context = context;
        init(context);
    }

    public SlidingLanguagePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
		this.context = context;
        init(context);
    }

    public SlidingLanguagePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		this.context = context;
        init(context);
    }

    private void init(Context context) {
        // In layout previews nothing is inflated and no listeners are set, so the view shows empty
        // there.
        if (!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                inflater.inflate(R.layout.sliding_language_picker, this);
            }
            // If inflation was skipped because the inflater was null, findViewById returns null
            // here and this call throws.
            findViewById(R.id.show_add_start_small_layout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
					// Visibility only becomes GONE when the close animation ends; a tap during
					// those 300 ms opens the list again.
					if(opened)
						{
						close();
						}
					else
						open();
                }
            });
            // Both calls need the row views from the inflated layout. setMarkings runs here so the
            // header shows the default selection before any tap.
            setListeners();
			setMarkings();
        }
    }

    private void close(){
        opened = false;
        // The callback runs before the animation starts, so it already sees opened as false.
        if(onClickAction != null) {
            onClickAction.execute();
        }
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.sliding_language_picker_layout);
        // A four-argument ScaleAnimation pivots at the view's top-left corner, so the list shrinks
        // up to its top edge while X stays at 1.
        Animation anim_slideDown = new ScaleAnimation(1f, 1f, 1f, 0f);
        anim_slideDown.setDuration(300);
        anim_slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            // GONE is set only after the shrink, so the list keeps its space while it animates;
            // setting it earlier would hide it at once.
            linearLayout.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        linearLayout.startAnimation(anim_slideDown);
    }

    private void open(){
        opened = true;
        if(onClickAction != null)
        onClickAction.execute();
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.sliding_language_picker_layout);
        // The list must be VISIBLE before the animation starts, since a GONE view does not draw
        // it.
        linearLayout.setVisibility(VISIBLE);
        Animation anim_slideDown = new ScaleAnimation(1f, 1f, 0f, 1f);

        anim_slideDown.setDuration(300);
        anim_slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                linearLayout.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        linearLayout.startAnimation(anim_slideDown);
        // Repaints the highlight on every opening, so it matches selected even if setSelected
        // changed it while the list was closed.
        setMarkings();
    }
    private void setMarkings(){

        Resources r = getResources();
        // Clearing both rows first leaves exactly one highlight after a change; going from 0 to 1
        // leaves only heb blue.
        removeAllSelectedMarkings();
        // This default is used when selected is neither 0 nor 1. For example, with selected 5 no
        // row turns blue, but the header still shows the eng row's text.
        int idToSet = R.id.eng;
        switch (selected) {
            case 0:
                idToSet = R.id.eng;
                findViewById(idToSet).setBackgroundColor(r.getColor(R.color.nice_blue));
                break;
            case 1:
                idToSet = R.id.heb;
                findViewById(idToSet).setBackgroundColor(r.getColor(R.color.nice_blue));
                break;
            }
        ((TextView)findViewById(R.id.slideing_language_picker_result_text)).setText(((TextView)findViewById(idToSet)).getText());
    }
    private void removeAllSelectedMarkings(){
        // A null drawable removes any background these rows had, including one set by the layout,
        // not only the blue highlight.
        findViewById(R.id.eng).setBackgroundDrawable(null);
        findViewById(R.id.heb).setBackgroundDrawable(null);
    }
    private void setListeners() {

        findViewById(R.id.eng).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            // A row tap stores its index and repaints at once. It neither closes the list nor runs
            // onClickAction.
            selected = 0;
            setMarkings();
            }
        });
        findViewById(R.id.heb).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            selected = 1;
            setMarkings();
            }
        });
    }
	public int getSelected(){
		return selected;
	}
    /**
     * Stores the value only. The highlight and header text stay stale until setMarkings runs,
     * through open, a row tap or setSelectedToUi.
     */
    public void setSelected(int selected){
        this.selected = selected;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: 10 dp at 320 dpi gives 10 × 2 = 20 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public void setOnClickAction(Action onClickAction) {
        this.onClickAction = onClickAction;
    }

    /**
     * Stores and repaints in one step. A null Integer throws NullPointerException when it is
     * unboxed for setSelected.
     */
    public void setSelectedToUi(Integer selected) {
        setSelected(selected);
        setMarkings();
    }
}
