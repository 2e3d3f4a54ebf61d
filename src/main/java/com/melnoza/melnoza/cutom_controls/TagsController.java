package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.melnoza.melnoza.R;

import java.util.List;

/**
 * Shows tags as buttons placed at absolute X/Y inside tag_place, filling rows left to right.
 */
public class TagsController extends RelativeLayout {
    Context context;
	private String title;

	public TagsController(Context context) {
		super(context);
		this.context = context;
		init(context);
	}

	public TagsController(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}

	public TagsController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init(context);
	}

	private void init(Context context) {
		if (!isInEditMode()) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (inflater != null) {
				inflater.inflate(R.layout.tag_controller_layout, this);
			}

		}
	}
	
	/**
	 * Each new tag goes right of the rightmost button on the lowest row, or starts a new row when
	 * the fixed width allowance would overflow.
	 */
	public void addTag(final String tag) {
		// Before the screen is attached the width is still 0 and every tag would start a row of
		// its own, so the tag is placed once the first layout has run.
		if (getWidth() == 0 && getWindowToken() == null) {
			post(new Runnable() {
				@Override
				public void run() {
					addTag(tag);
				}
			});
			return;
		}
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.tag_place);
		Button b = new Button(context);
		b.setBackgroundResource(R.drawable.bkg_tag);
		b.setText(tag);
		b.setTextSize(10);
		b.setTextColor(getResources().getColor(R.color.nice_green));
		b.setTypeface(Typeface.DEFAULT_BOLD);

		// Get button's X and Y:
		float bottomY = 0;
		float bottomMost = 0;
		for (int i = 0; i < relativeLayout.getChildCount(); i++) {
			View child = relativeLayout.getChildAt(i);
			// A spec of 0 means UNSPECIFIED, so this yields the child's natural size even if it
			// has not been laid out yet.
			child.measure(0, 0);
			int height = child.getMeasuredHeight();
			// bottomY ends as the top of the child that reaches lowest, which marks the current
			// last row.
			float tempBottomMost = child.getY() + height;
			if (tempBottomMost > bottomMost) {
				bottomMost = tempBottomMost;
				bottomY = child.getY();
			}
		}

		float rightMost = 0;
		for (int i = 0; i < relativeLayout.getChildCount(); i++) {
			View child = relativeLayout.getChildAt(i);
			child.measure(0, 0);
			int width = child.getMeasuredWidth();
			float tempRightMost = child.getX() + width;
			// Only children whose top is at or below that row's top count toward its right edge.
			if (child.getY() >= bottomY && tempRightMost > rightMost) {
				rightMost = tempRightMost;
			}
		}
		// 250 is a fixed allowance for the new tag, not its measured width. With a 1000 px inner
		// width and rightMost 760: 760 + 20 + 250 = 1030 > 1000, so the tag wraps.
		int marginButton = 20;
		// wrap to a new row when the tag would not fit in the current one
		if (rightMost + marginButton + 250 > getWidth() - getPaddingLeft() - getPaddingRight()) {
			rightMost = 0;
			if (relativeLayout.getChildCount() > 0) {
				
				View child = relativeLayout.getChildAt(relativeLayout.getChildCount()-1);
				child.measure(0, 0);
				int height = child.getMeasuredHeight();
				// The new row goes below the last-added child plus a 20 px gap.
				bottomY += height+20;
			}
			else
				bottomY = 0;
			
		}
		
		b.setY(bottomY);
		b.setX(rightMost + marginButton);
		// Width wraps the text, height is fixed at 40 px.
		RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 40);

		b.setLayoutParams(rel_btn);
		relativeLayout.addView(b);

		AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);

		aa.setDuration(500);
		b.startAnimation(aa);
		relativeLayout.setMinimumHeight((int)bottomY + rel_btn.height);
	}
	
	/**
	 * Tags are placed in list order. An empty list adds nothing.
	 */
	public void addListOfTags(List<String> tags)
	{
		for (String tag : tags) {
			addTag(tag);
		}
	}
	

}
