/*
 * An expandable repeat-interval picker. A header row toggles a list of six options open or closed
 * with a 300 ms vertical scale animation, and each option stores its interval in days into
 * selected. setMarkings maps that day count back to one option: it highlights the option in blue
 * and copies its text into the header result text. It runs after init, after open, after each
 * option tap and from setRepeat. open and close both run the optional onClickAction before they
 * animate. close is public, so an owner can collapse the list from outside.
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

public class SlidingRepeatPicker extends LinearLayout {
    private DatePicker dp;
    private TimePicker tp;
    private String title;
    // repeat interval in days (0 = never)
    private int selected=0;
    /**
     * Optional callback. It runs at the start of both open and close, before the animation; while
     * it is null nothing is called.
     */
    private Action onClickAction;
	private	 Context context;
    // The list stays VISIBLE while it shrinks, so the header reads whether it was last opened.
    private boolean opened = false;

    public SlidingRepeatPicker(Context context) {
        super(context);
		this.context = context;
        init(context);
    }

    public SlidingRepeatPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
		this.context = context;
        init(context);
    }

    public SlidingRepeatPicker(Context context, AttributeSet attrs, int defStyle) {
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
                inflater.inflate(R.layout.sliding_repeat_picker, this);
            }
            findViewById(R.id.show_add_start_small_layout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
					// close sets GONE only when its animation ends; a tap during those 300 ms
					// opens the list again.
					if(opened)
						{
						close();
						}
					else
						open();
                }
            });
            // Both calls look up option views in the inflated layout, so they must come after
            // inflate. setMarkings here makes the header show "never" (0) before any tap.
            setListeners();
			setMarkings();
        }
    }

    /**
     * Public entry point. Besides shrinking the list, it runs onClickAction just as a header tap
     * would, and it sets opened to false so the next header tap opens the list.
     */
    public void close(){
        opened = false;

        if(onClickAction != null)
        onClickAction.execute();

        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.sliding_repeat_picker_layout);
        // A four-argument ScaleAnimation pivots at the top-left corner, so the list shrinks up to
        // its top edge while its width stays at scale 1.
        Animation anim_slideDown = new ScaleAnimation(1f, 1f, 1f, 0f);
        anim_slideDown.setDuration(300);
        anim_slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            // GONE is set only when the shrink ends. Setting it earlier would remove the list at
            // once and the animation would not be seen.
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

        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.sliding_repeat_picker_layout);

        // The list must be VISIBLE before the animation starts, because a GONE view does not draw
        // it while it grows.
        linearLayout.setVisibility(VISIBLE);

        // Scales Y from 0 to 1 about the top edge, so the list unrolls downward over 300 ms.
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
        // Repaints on every opening, so the highlight matches selected even after setSelected
        // changed it while the list was closed.
        setMarkings();
    }

    private void setMarkings(){

        Resources r = getResources();
        // Clears all six options first so only the new choice stays blue; for example, going from
        // 7 to 30 leaves only the month option highlighted.
        removeAllSelectedMarkings();
        // This default is used when selected matches no case. For example, with selected 3 no
        // option turns blue, but the header still shows the never option's text.
        int idToSet = R.id.repeat_never_btn;
        switch (selected) {
            case 0:
                idToSet = R.id.repeat_never_btn;
                findViewById(idToSet).setBackgroundColor(r.getColor(R.color.nice_blue));
                break;
            case 1:
                idToSet = R.id.repeat_every_day;
                findViewById(idToSet).setBackgroundColor(r.getColor(R.color.nice_blue));
                break;
            case 7:
                idToSet = R.id.repeat_every_week;
                findViewById(idToSet).setBackgroundColor(r.getColor(R.color.nice_blue));
                break;
            case 14:
                idToSet = R.id.repeat_every_two_weeks;
                findViewById(idToSet).setBackgroundColor(r.getColor(R.color.nice_blue));
                break;
            case 30:
                idToSet = R.id.repeat_every_month;
                findViewById(idToSet).setBackgroundColor(r.getColor(R.color.nice_blue));
                break;
            case 365:
                idToSet = R.id.repeat_every_year;
                findViewById(idToSet).setBackgroundColor(r.getColor(R.color.nice_blue));
                break;
        }
        ((TextView)findViewById(R.id.slideing_date_picker_result_text)).setText(((TextView)findViewById(idToSet)).getText());

    }
    private void removeAllSelectedMarkings(){
        // A null drawable removes any background these options had, including one set by the
        // layout, not just the blue highlight.
        findViewById(R.id.repeat_never_btn).setBackgroundDrawable(null);
        findViewById(R.id.repeat_every_day).setBackgroundDrawable(null);
        findViewById(R.id.repeat_every_week).setBackgroundDrawable(null);
        findViewById(R.id.repeat_every_two_weeks).setBackgroundDrawable(null);
        findViewById(R.id.repeat_every_month).setBackgroundDrawable(null);
        findViewById(R.id.repeat_every_year).setBackgroundDrawable(null);
    }
    private void setListeners() {

        findViewById(R.id.repeat_never_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            // Each option tap stores its day count and repaints at once. It neither closes the
            // list nor runs onClickAction.
            selected = 0;
            setMarkings();
            }
        });
        findViewById(R.id.repeat_every_day).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            selected = 1;
            setMarkings();
            }
        });
        findViewById(R.id.repeat_every_week).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            selected = 7;
            setMarkings();
            }
        });
        findViewById(R.id.repeat_every_two_weeks).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            selected = 14;
            setMarkings();
            }
        });
        findViewById(R.id.repeat_every_month).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            selected = 30;
            setMarkings();
            }
        });
        findViewById(R.id.repeat_every_year).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            selected = 365;
            setMarkings();
            }
        });
    }
	public int getSelected(){
		return selected;
	}

    /**
     * Stores the value only. The highlight and header text stay stale until setMarkings runs,
     * through open, an option tap or setRepeat.
     */
    public void setSelected(int selected){
        this.selected = selected;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: 24 dp at 240 dpi gives 24 × 1.5 = 36 px.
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
     * Stores the interval and repaints in one step. A null Integer throws NullPointerException
     * when it is unboxed for setSelected.
     */
    public void setRepeat(Integer eventRepeatInterval) {
        setSelected(eventRepeatInterval);
        setMarkings();
    }
}
